package com.obnefen.etkamobile.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.util.Utils;

/**
 * This DialogFragment is displayed when user tries to activate a password protected option.
 */
public class DevPasswordCheckerFragment extends DialogFragment {
    // password to check against
    private static final String DEV_OPTIONS_PASSWORD = "<DEV_OPTIONS_PASSWORD>";
    // preference category name
    private String mCategory;
    // a callback object that calls methods in the CallingFragment (registered as TargetFragment)
    private PasswordFragmentCloseListener mCallbackObject;
    // view of this Fragment
    private View mView;
    // EditText field
    private EditText mPassword;

    /**
     * On creation keep the instance and set other needed attributes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained so that the dialog and its callback survive rotation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * On view destruction keep the retained instance.
     */
    @Override
    public void onDestroyView() {
        // getDialog() is null when the fragment is not used as a dialog.
        Dialog dialog = getDialog();
        // keep the retained dialog from being dismissed along with the view
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * This method constructs the password prompt for the Fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is discarded; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), this.getTheme());
        // Inflated without a parent; the dialog's view supplies the container.
        View inflater = getActivity().getLayoutInflater().inflate(R.layout.fragment_password_pref, null);
        builder.setView(inflater);
        builder.setTitle(getString(R.string.textPassword));
        builder.setPositiveButton("OK", (dialog, id) -> {
            // The comparison is exact and case-sensitive; on a mismatch the dialog just closes
            // with nothing changed.
            if (DEV_OPTIONS_PASSWORD.equals(getPassword()))
                mCallbackObject.handleDevOptionChange(mCategory);
        });
        builder.setNegativeButton(getString(R.string.textCancel), (dialog, id) -> {
            getDialog().cancel();
        });

        // Kept so onStart can look up the password field and the checkbox.
        this.mView = inflater;

        return builder.create();
    }

    /**
     * This method styles the password and 'ok'-Button and register needed listeners when the DialogFragment starts.
     */
    @Override
    public void onStart() {
        // The dialog exists only now, so the callback, arguments, styling and listeners are wired
        // here rather than in onCreateDialog.
        super.onStart();
        // register listener to notify the TargetFragment if OK was pressed
        try {
            // A null target casts to null without error and is handled below.
            mCallbackObject = (PasswordFragmentCloseListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement PasswordFragmentCloseListener");
        }

        // break up if no callback is found
        if (mCallbackObject == null)
            dismiss();

        // fetch the argument-setting
        mCategory = getArguments().getString("settingToChange");
        // The key must name the protected setting that handleDevOptionChange toggles.
        if (mCategory == null || mCategory.isEmpty())
            dismiss();

        // style dialog
        Utils.styleDialog((AlertDialog) this.getDialog(), getActivity());

        // initialize password field etc.
        mPassword = (EditText) mView.findViewById(R.id.editTextPassword);
        CheckBox toggleView = (CheckBox) mView.findViewById(R.id.checkShowPassword);

        toggleView.setOnCheckedChangeListener((compoundButton, b) -> showPassword(b));
        showPassword(toggleView.isChecked());
        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // style the ok button
                Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                // OK is usable only while the field holds at least one character.
                if (s.length() != 0) {
                    button.setEnabled(true);
                    button.setTextColor(getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
                } else {
                    button.setEnabled(false);
                    button.setTextColor(getResources().getColor(R.color.etkatheme_color_light_gray));
                }
            }
        });
    }

    /**
     * This method shows (boolean = true) or hides (boolean = false) the password in the password field.
     */
    private void showPassword(boolean value) {
        // setInputType resets the cursor, so its position is saved and restored.
        int pos = this.mPassword.getSelectionEnd();
        if (value == false) {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        mPassword.setSelection(pos);
    }

    /**
     * This method returns the password entered in the field.
     */
    private String getPassword() {
        return mPassword.getText().toString();
    }

    /**
     * Interface to register as callback from other Fragment.
     */
    public interface PasswordFragmentCloseListener {
        /**
         * Receives the key of the setting to toggle after a matching password.
         */
        void handleDevOptionChange(String settingKey);
    }
}
