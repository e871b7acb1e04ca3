package com.obnefen.etkamobile.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The default ETKA progress dialog: a spinner with a message. BaseActivity keeps one at a time
 * and sets its message, cancel listener and cancelability.
 */
public class EtkaProgressDialog extends ProgressDialog {
	
	public EtkaProgressDialog(Context context) {
		super(context);
	}
}
