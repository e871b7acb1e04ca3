/*
 * Shows a retained message dialog with an icon-only share button and an OK button. The caller sets
 * textMessage before showing it. Share sends that text as plain text through the system chooser
 * and then dismisses the dialog. onStart styles the dialog, picks the share icon for a dark or
 * light theme, places the icon above the button label, and installs a dismiss listener that also
 * calls the optional listener given to setOnDismissListener.
 */
package com.obnefen.etkamobile.ui.cart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

public class ShareDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "com.obnefen.etkamobile";

    private final String CLASS_LOG_TAG = toString();
    /**
     * Defaults to empty, so sharing before setTextMessage sends empty text.
     */
    private String textMessage = "";
    /**
     * Optional extra listener; null means only the fragment's own onDismiss runs.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (Utils.isLoggingActive(getActivity())) Log.i(LOG_TAG, CLASS_LOG_TAG + "#onCreateDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        builder.setMessage(getString(R.string.messageItemsSubmitted));

        // The label is a single space, so the button shows mostly the icon attached in onStart.
        builder.setPositiveButton(" ", (dialog, id) -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
            sendIntent.setType("text/plain");
            // The chooser gets an empty title, and the dialog is dismissed right after the chooser
            // is started.
            startActivity(Intent.createChooser(sendIntent, ""));
            dismiss();
        });

        builder.setNegativeButton(
                getString(R.string.textLabelOK),
                (dialog, id) -> dismiss()
        );

        // This runs after the buttons are built, but the share lambda reads textMessage only when
        // clicked, so it sends the restored text.
        if (savedInstanceState != null) {
            textMessage = savedInstanceState.getString("textMessage", "");
        }

        AlertDialog alertDialog = builder.create();
        // requestFeature has to come before the dialog's content is installed; the dialog is
        // created but not yet shown, so removing the title still takes effect.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return alertDialog;
    }

    @Override
    public void onStart() {

        if (Utils.isLoggingActive(getActivity()))
            Log.i(LOG_TAG, CLASS_LOG_TAG + "#onStart()");

        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        Utils.styleDialog(dialog, getActivity());

        Button btn = dialog.getButton(Dialog.BUTTON_POSITIVE);

        Drawable img;

        // Picks the dark icon when the activity's data model reports a dark theme.
        if (((BaseActivity) getActivity()).dataModel.isThemeDark()) {
            img = getActivity().getResources().getDrawable(R.drawable.ic_share_dark);
        } else {
            img = getActivity().getResources().getDrawable(R.drawable.ic_share);
        }

        // Each branch keeps the icon's full height and only shifts it down. For an intrinsic
        // height of 48, pre-Lollipop bounds run from 19 to 67, large screens from 72 to 120, and
        // other screens from 52 to 100.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            img.setBounds(0, (int) (img.getIntrinsicHeight() * 0.4), img.getIntrinsicWidth(), (int) (img.getIntrinsicHeight() * 1.4));
        } else {
            // Masking leaves only the screen size class; anything at LARGE or above counts as
            // large.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                img.setBounds(0, (int) (img.getIntrinsicHeight() * 1.5), img.getIntrinsicWidth(), (int) (img.getIntrinsicHeight() * 2.5));
            else
                img.setBounds(0, (int) (img.getIntrinsicHeight() * 1.1), img.getIntrinsicWidth(), (int) (img.getIntrinsicHeight() * 2.1));
        }

        // setCompoundDrawables uses the bounds set above, unlike the intrinsic-bounds variant; the
        // top slot puts the icon above the label.
        btn.setCompoundDrawables(null, img, null, null);

        btn.setTextScaleX(0.5f);
        btn.setCompoundDrawablePadding(10);

        // The dismiss listener is attached in onStart, so it also applies to a dialog recreated
        // after a configuration change. It takes the place of the fragment's own listener, so it
        // calls onDismiss first, which removes the fragment however the dialog is closed.
        dialog.setOnDismissListener(d -> {
            onDismiss(d);
            if (onDismissListener != null)
                onDismissListener.onDismiss(d);
        });

        // android.R.id.message is the AlertDialog's built-in message view, which exists because
        // setMessage was called.
        TextView msg = getDialog().findViewById(android.R.id.message);
        msg.setTextSize(Utils.dialogTextSize);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("textMessage", textMessage);

        super.onSaveInstanceState(outState);
    }

    /**
     * The listener is not written to saved state; it lasts across configuration changes only
     * because the instance is retained.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Must be called before the user taps share, since the click reads the field at that moment.
     */
    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }
}
