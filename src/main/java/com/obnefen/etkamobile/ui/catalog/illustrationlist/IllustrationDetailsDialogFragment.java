/*
 * Shows one illustration's details in a dialog built from an inflated layout. The host passes in
 * the item, its bitmap and an optional cancel listener through the setters before the dialog is
 * created. onCreateDialog fills the views only when an item was set; otherwise it logs and calls
 * onCancel. The fragment is retained across configuration changes, so these fields live on the
 * retained instance. onDestroyView clears the dismiss message and notifies the listener.
 */
package com.obnefen.etkamobile.ui.catalog.illustrationlist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.illustrationlist.Illustration;
import com.obnefen.etkamobile.util.Utils;

/**
 * Dialog for displaying an illustration item's details.
 */
public class IllustrationDetailsDialogFragment extends DialogFragment {

    /**
     * Log prefix taken from the fragment's toString, which is the same for every log line of one
     * instance.
     */
    private final String CLASS_LOG_TAG = this.toString();

    private Illustration mIllustrationItem;
    private Bitmap illustrationImage;
    private OnCancelListener onCancelListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retain this fragment across configuration changes
        this.setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = this.getDialog();
        if (dialog != null && this.getRetainInstance()) {
            // Clearing the dismiss message keeps a retained dialog from being dismissed when its
            // view is destroyed by a configuration change.
            dialog.setDismissMessage(null);
        }
        // Runs on every view destruction, including configuration changes, not only on user
        // cancel. A dialog the system recreated has no listener.
        if (this.onCancelListener != null) {
            this.onCancelListener.onCancel();
        }
        super.onDestroyView();
    }

    private void setupViews(View dialogLayout) {
        TextView illustrationType = dialogLayout.findViewById(R.id.textViewIllustrationType);
        TextView illustrationName = dialogLayout.findViewById(R.id.textViewIllustrationName);
        TextView illustrationDescription = dialogLayout.findViewById(R.id.textViewIllustrationDescription);
        TextView illustrationNotice = dialogLayout.findViewById(R.id.textViewIllustrationRemark);
        TextView illustrationModel = dialogLayout.findViewById(R.id.textViewIllustrationModel);
        ImageView illustrationImageView = dialogLayout.findViewById(R.id.imageViewIllustration);

        // Requires mIllustrationItem to be non-null; onCreateDialog calls this method only when an
        // item was set.
        illustrationType.setText(mIllustrationItem.getBtref());
        illustrationName.setText(mIllustrationItem.getNameJoined());
        illustrationDescription.setText(mIllustrationItem.getDescriptionAsBlock());
        illustrationNotice.setText(mIllustrationItem.getNoticeJoined());
        illustrationModel.setText(mIllustrationItem.getModelJoined());
        // With no bitmap set, this passes null and the image view stays empty.
        illustrationImageView.setImageBitmap(this.illustrationImage);

        ImageButton closeDialogButton = dialogLayout.findViewById(R.id.closeButton);
        // getDialog() is looked up at click time, so it returns the dialog that is showing at that
        // moment.
        closeDialogButton.setOnClickListener(view -> IllustrationDetailsDialogFragment.this.getDialog().dismiss());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(this.getActivity())) {
            Log.i("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#onCreateDialog()");
        }

        // getTheme() applies any style set on this fragment to the builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), this.getTheme());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        // Inflate layout and set it as the builder's view
        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.fragment_illustration_detail, null);
        builder.setView(dialogLayout);

        // Insert data into composed views
        if (this.mIllustrationItem != null) {
            this.setupViews(dialogLayout);
        }

        Dialog dialog = builder.create();
        // Cancel the dialog on touches outside of it
        dialog.setCanceledOnTouchOutside(true);

        // Without an item the layout stays unfilled, and the cancel hook runs on the new dialog
        // before it is returned.
        if (this.mIllustrationItem == null) {
            if (Utils.isLoggingActive(this.getActivity())) {
                Log.i("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#onCreateDialog(): Essential data for creating dialog missing.");
            }
            this.onCancel(dialog);
        }

        return dialog;
    }

    /**
     * These setters must be called before the dialog is created. The values are not written to a
     * Bundle; only instance retention keeps them.
     */
    public void setIllustrationItem(Illustration illustrationItem) {
        this.mIllustrationItem = illustrationItem;
    }

    public void setIllustrationImage(Bitmap illustrationImage) {
        this.illustrationImage = illustrationImage;
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * Called with no arguments from onDestroyView whenever the view is torn down, not only when
     * the user cancels.
     */
    @FunctionalInterface
    public interface OnCancelListener {
        void onCancel();
    }
}
