/*
 * Extends ListPreference so that each time its choice dialog opens, the dialog is passed to
 * Utils.styleDialog; LanguagePreference builds on this class.
 */
package com.obnefen.etkamobile.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obnefen.etkamobile.util.Utils;

/**
 * This Preference extends the ListPreference and styles its dialog.
 */
public class StyledListPreference extends ListPreference {

    public StyledListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledListPreference(Context context) {
        super(context);
    }

    /**
     * This method styles the ListPreference dialog.
     */
    @Override
    protected void showDialog(Bundle savedInstanceState) {
        // The parent builds and shows the dialog here, so getDialog only returns it after this
        // call.
        super.showDialog(savedInstanceState);

        Utils.styleDialog((AlertDialog) getDialog(), getContext());
    }
}
