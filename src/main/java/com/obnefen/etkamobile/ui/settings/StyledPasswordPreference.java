/*
 * A settings entry for a password kept in shared preferences under the fixed key "password". The
 * class reads and writes that key itself instead of using the framework's per-key persistence.
 * Binding the dialog loads the stored text and wires a checkbox that shows or hides it. OK commits
 * the edited text, and the shared dialog styling is applied when the dialog is shown.
 */
package com.obnefen.etkamobile.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.util.Utils;

public class StyledPasswordPreference extends DialogPreference {
	
	private EditText mEditTextPassword;

	public StyledPasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Framework persistence is off, so nothing is stored under this preference's own key; only
		// the "password" entry written in onDialogClosed holds the value.
		setPersistent(false);
		setDialogLayoutResource(R.layout.fragment_password_pref);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mEditTextPassword = view.findViewById(R.id.editTextPassword);
		CheckBox showPasswordBox = view.findViewById(R.id.checkShowPassword);
        showPasswordBox.setOnCheckedChangeListener((buttonView, isChecked) -> showPassword(isChecked));
		// The listener fires only on later changes, so the checkbox's initial state is applied
		// here by hand.
		showPassword(showPasswordBox.isChecked());
		mEditTextPassword.setText(getSharedPreferences().getString("password", ""));
		// Puts the caret after the loaded text.
		mEditTextPassword.setSelection(mEditTextPassword.getText().length());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if(positiveResult) {
			SharedPreferences.Editor editor = getEditor();
			editor.putString("password", mEditTextPassword.getText().toString());
			// commit writes synchronously; a cancelled dialog leaves the stored password as it
			// was.
			editor.commit();
		}
	}
	
	// Show or hide the password
	private void showPassword(boolean showPassword) {
	    // The caret position is saved before the input type changes and restored afterwards, so
	    // toggling visibility keeps the cursor where the user left it.
	    int selection = mEditTextPassword.getSelectionEnd();
	    if (!showPassword) {
	        mEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | 
	        		InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    } else {
	        mEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	    }
	    mEditTextPassword.setSelection(selection);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		Utils.styleDialog((AlertDialog) this.getDialog(), this.getContext());
	}

}
