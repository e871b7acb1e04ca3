/*
 * Shows a retained, non-cancelable dialog with one card per brand, hiding cards whose code is
 * absent from brandList. The caller must set brandList and brandNamesList, aligned by index,
 * before onCreateDialog runs. onCreateDialog inflates the layout and fills the cards through
 * setupViews. Tapping a card reports its code to the activity and dismisses the dialog, while
 * Cancel reports "cancel". Neither list goes into saved state; the retained instance keeps them
 * across configuration changes.
 */
package com.obnefen.etkamobile.ui.cart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.util.Utils;

import java.util.List;

public class ShoppingBrandSelectDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "com.obnefen.etkamobile";

    private final String CLASS_LOG_TAG = toString();
    /**
     * brandList holds brand codes such as "VW"; brandNamesList holds the display name for the code
     * at the same index.
     */
    private List<String> brandList, brandNamesList;

    public void setBrandList(List<String> brandList) {
        this.brandList = brandList;
    }

    public void setBrandNamesList(List<String> brandNamesList) {
        this.brandNamesList = brandNamesList;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Each of the seven fixed cards is tied to one code; a card with no matching entry in
     * brandList is hidden.
     */
    private void setupViews(View view) {

        setupBrandButton(view.findViewById(R.id.image_vw), "VW");
        setupBrandButton(view.findViewById(R.id.image_audi), "AU");
        setupBrandButton(view.findViewById(R.id.image_seat), "SE");
        setupBrandButton(view.findViewById(R.id.image_skoda), "SK");
        setupBrandButton(view.findViewById(R.id.image_bentley), "BE");
        setupBrandButton(view.findViewById(R.id.image_bus_and_trucks), "ML");
        setupBrandButton(view.findViewById(R.id.image_bugatti), "BU");
    }

    /**
     * If brandList is [SE, VW], the VW card gets index 1 and shows brandNamesList.get(1), while
     * the card for AU is set to GONE. The card's first child must be an ImageView and its second a
     * TextView.
     */
    private void setupBrandButton(CardView brandCard, final String brand) {
        if (brandList.contains(brand)) {
            int i = brandList.indexOf(brand);
            brandCard.setOnClickListener(view -> {

                FragmentActivity listener = getActivity();
                if (listener instanceof BrandSelectDialogCloseListener)
                    ((BrandSelectDialogCloseListener) listener).handleBrandSelectDialogClose(brand);

                dismiss();
            });
            // Uses the logo cached in the session for the resolved code, or a placeholder image
            // when none is cached.
            int brandCode = Utils.resolveBrandCode(brand);
            if (SessionModel.INSTANCE.getLogoBitmap(brandCode) != null)
                ((ImageView) brandCard.getChildAt(0)).setImageBitmap(SessionModel.INSTANCE.getLogoBitmap(brandCode));
            else
                ((ImageView) brandCard.getChildAt(0)).setImageResource(R.drawable.ic_placeholder);
            ((TextView) brandCard.getChildAt(1)).setText(brandNamesList.get(i));
        } else
            brandCard.setVisibility(View.GONE);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (Utils.isLoggingActive(getActivity())) Log.i(LOG_TAG, CLASS_LOG_TAG + "#onCreateDialog()");

        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_brand_selection, null);

        builder.setView(view);

        builder.setTitle(getString(R.string.textBrand));

        // The listener receives the string "cancel" in place of a brand code, then the dialog is
        // cancelled.
        builder.setNegativeButton(
                getString(R.string.textCancel),
                (dialog, id) -> {
                    FragmentActivity listener = getActivity();
                    if (listener instanceof BrandSelectDialogCloseListener)
                        ((BrandSelectDialogCloseListener) listener).handleBrandSelectDialogClose("cancel");
                    getDialog().cancel();
                });

        // Runs before create because filling the cards needs only the inflated view, not the
        // dialog's buttons.
        setupViews(view);

        return builder.create();
    }

    @Override
    public void onStart() {

        if (Utils.isLoggingActive(getActivity())) Log.i(LOG_TAG, CLASS_LOG_TAG + "#onStart()");

        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        Utils.styleDialog(dialog, getContext());

        // Back presses and outside taps cannot close the dialog, so it closes only through a card
        // or Cancel, and each of those calls the listener if the activity implements it.
        dialog.setCancelable(false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Implemented by the hosting activity; it receives either a brand code from brandList or
     * "cancel".
     */
    public interface BrandSelectDialogCloseListener {
        void handleBrandSelectDialogClose(String selectedBrand);
    }
}
