package com.obnefen.etkamobile.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a horizontal bar from 0 to max.
 */
public class EtkaProgressBarDialog extends ProgressDialog {
	
	public EtkaProgressBarDialog(Context context, int max) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(max);
	}
}
