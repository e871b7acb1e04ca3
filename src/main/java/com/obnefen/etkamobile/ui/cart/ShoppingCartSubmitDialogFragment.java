/*
 * Shows a retained confirmation dialog that summarizes the cart entries about to be submitted,
 * either for one VIN or for every VIN of a brand, with a comment field. The caller sets
 * singleVinToSubmit or brandToSubmit before showing it. setupViews, run from onCreateDialog, reads
 * ShoppingCartModel to fill in the VINs, brand name, item count and total price. Submit only
 * records the click and lets the dialog close. onDismiss then passes this fragment and the flag to
 * the activity, which can read the comment through getMessage. Cancel and other ways of closing
 * report the flag as false.
 */
package com.obnefen.etkamobile.ui.cart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.util.Utils;

import java.util.List;

public class ShoppingCartSubmitDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "com.obnefen.etkamobile";

    private final String CLASS_LOG_TAG = toString();
    /**
     * wasSubmitButtonClicked stays false unless Submit is pressed, which is how the activity tells
     * Submit apart from any other close.
     */
    private boolean commentModified, wasSubmitButtonClicked;
    private EditText editTextMessage;
    /**
     * A non-empty singleVinToSubmit selects single-VIN mode in setupViews; otherwise the summary
     * covers every VIN of brandToSubmit.
     */
    private String singleVinToSubmit = "", brandToSubmit = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained fragment, clearing the dismiss message keeps the view teardown on a
        // configuration change from reporting a dismiss.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }


    /**
     * Runs for every close, including Submit, Cancel and back press. The activity receives this
     * fragment so it can call getMessage and getSingleVinToSubmit.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        if (Utils.isLoggingActive(getActivity())) Log.i(LOG_TAG, CLASS_LOG_TAG + "#onDismiss()");

        super.onDismiss(dialog);
        FragmentActivity listener = getActivity();
        if (listener instanceof SubmitDialogCloseListener) {
            ((SubmitDialogCloseListener) listener).handleSubmitDialogClose(this, wasSubmitButtonClicked);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (commentModified) outState.putString("comment", editTextMessage.getText().toString());

        // Both targets are saved so that onCreateDialog can rebuild the same summary after a
        // restore.
        outState.putString("singleVinToSubmit", singleVinToSubmit);
        outState.putString("brandToSubmit", brandToSubmit);

        super.onSaveInstanceState(outState);
    }

    private void setupViews(View v) {

        editTextMessage = v.findViewById(R.id.editTextComment);

        int numItems;
        TextView textViewVinName = v.findViewById(R.id.textViewVinName);
        TextView textViewBrandName = v.findViewById(R.id.textViewBrandName);
        TextView textViewNumItems = v.findViewById(R.id.textViewNumItemsDigits);
        TextView textViewPriceTotal = v.findViewById(R.id.textViewPriceTotal);

        String brandName, vinText;
        List<ShoppingCartEntry> entries;

        if (!singleVinToSubmit.isEmpty()) {

            vinText = singleVinToSubmit;
            textViewVinName.setText(vinText);

            entries = ShoppingCartModel.INSTANCE.getEntriesByVin(vinText);
            numItems = entries.size();

            brandName = ShoppingCartModel.INSTANCE.getVehicle(vinText).getBrandName();
        } else {

            // In brand mode with VINs [A, B, C], vinText becomes "A\nB\nC", and the item count
            // covers entries across all three.
            List<String> vins = ShoppingCartModel.INSTANCE.getVinListByBrand(brandToSubmit);

            vinText = "";
            brandName = "";

            // all VINs of the brand, one per line; brand name taken from the first vehicle that has one
            for (int idx = 0; idx < vins.size(); idx++) {
                vinText += vins.get(idx);

                if (brandName.isEmpty())
                    brandName = ShoppingCartModel.INSTANCE.getVehicle(vins.get(idx)).getBrandName();

                if (idx < vins.size() - 1) vinText += "\n";
            }

            entries = ShoppingCartModel.INSTANCE.getEntriesByBrand(brandToSubmit);
            numItems = entries.size();
        }

        // The total is computed over exactly the entries that were counted, so price and count
        // always describe the same set.
        textViewPriceTotal.setText(ShoppingCartModel.INSTANCE.getTotalPriceWithCurrency(entries, getActivity()));

        textViewVinName.setText(vinText);
        // Falls back to the raw brand code when no vehicle supplied a name, for example when the
        // brand has no VINs.
        if (brandName.isEmpty()) {
            textViewBrandName.setText(brandToSubmit);
        } else textViewBrandName.setText(brandName);
        textViewNumItems.setText(String.valueOf(numItems));
        textViewNumItems.setText(String.valueOf(numItems));

        ScrollView scrollView = v.findViewById(R.id.scrollViewSubmit);
        if (scrollView != null) {
            // Posted so that it runs after layout, leaving the summary scrolled to its start when
            // the dialog opens.
            scrollView.post(() -> scrollView.scrollTo(0, 0));
        }
    }

    /**
     * Only records the click; the AlertDialog's own button handling closes the dialog, which leads
     * to onDismiss.
     */
    private DialogInterface.OnClickListener mSubmitBtnListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            wasSubmitButtonClicked = true;
        }
    };

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (Utils.isLoggingActive(getActivity())) Log.i(LOG_TAG, CLASS_LOG_TAG + "#onCreateDialog()");

        // The targets come back from saved state before setupViews reads them, replacing whatever
        // the setters stored.
        if (savedInstanceState != null) {
            singleVinToSubmit = savedInstanceState.getString("singleVinToSubmit");
            brandToSubmit = savedInstanceState.getString("brandToSubmit");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_submit, null);

        builder.setView(view);

        builder.setTitle(getString(R.string.textSubmitOverview));

        builder.setPositiveButton(getString(R.string.textSubmit), mSubmitBtnListener);

        builder.setNegativeButton(
                getString(R.string.textCancel),
                (dialog, id) -> getDialog().cancel());

        // Runs before create because filling the summary needs only the inflated view.
        setupViews(view);

        return builder.create();
    }

    @Override
    public void onStart() {

        if (Utils.isLoggingActive(getActivity())) Log.i(LOG_TAG, CLASS_LOG_TAG + "#onStart()");

        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        Utils.styleDialog(dialog, getActivity());
    }

    /**
     * Implemented by the hosting activity, which receives the fragment and whether Submit closed
     * it.
     */
    public interface SubmitDialogCloseListener {
        void handleSubmitDialogClose(ShoppingCartSubmitDialogFragment dialogFragment, boolean wasSubmitButtonClicked);
    }

    /**
     * Must be called before the dialog is created, because setupViews reads it in onCreateDialog;
     * a non-empty VIN takes precedence over it.
     */
    public void setBrandToSubmit(String brand) {
        brandToSubmit = brand;
    }

    public String getSingleVinToSubmit() {
        return singleVinToSubmit;
    }

    /**
     * Must be set before the dialog is created; it takes precedence over the brand.
     */
    public void setSingleVinToSubmit(String vin) {
        singleVinToSubmit = vin;
    }

    /**
     * Valid only after onCreateDialog has run setupViews, where editTextMessage is assigned.
     */
    public String getMessage() {
        return editTextMessage.getText().toString();
    }
}
