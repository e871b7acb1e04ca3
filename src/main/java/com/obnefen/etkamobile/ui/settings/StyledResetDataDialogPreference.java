/*
 * A confirmation dialog preference: on OK it clears the stored VIN list through Utils. It then
 * notifies the hosting context if that context implements ResetDataDialogCloseListener. The shared
 * dialog styling is applied when the dialog is shown.
 */
package com.obnefen.etkamobile.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.obnefen.etkamobile.util.Utils;

public class StyledResetDataDialogPreference extends DialogPreference {

    public StyledResetDataDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult) {
			Context context = getContext();
			Utils.clearVinListOnStorage(context);
            // A context without the listener gets no callback; only the storage is cleared.
            if(context instanceof ResetDataDialogCloseListener) {
                ((ResetDataDialogCloseListener) getContext()).handleResetDataDialogClosed(positiveResult);
            }
		}
	}
	
	/**
	 * Only forwards to DialogPreference.
	 */
	public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
 
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		Utils.styleDialog((AlertDialog) this.getDialog(), this.getContext());
	}

    /**
     * Implemented by the context hosting this preference; the shown code calls it only after OK,
     * so it always receives true.
     */
    public interface  ResetDataDialogCloseListener {
        void handleResetDataDialogClosed(boolean positiveResult);
    }
}
