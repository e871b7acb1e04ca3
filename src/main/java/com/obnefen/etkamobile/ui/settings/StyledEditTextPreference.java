/*
 * Extends EditTextPreference so that each time its edit dialog opens, the dialog is styled, the
 * input is capped at mMaxInputChars characters, and on devices below Lollipop the field's text and
 * underline are tinted to match the theme read from the hosting BaseActivity.
 */
package com.obnefen.etkamobile.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.util.AttributeSet;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

/**
 * This Preference represents the EditTextPreference.
 */
public class StyledEditTextPreference extends EditTextPreference {
    // max Number of InputCharacters allowed
    protected int mMaxInputChars = 80;

    /**
     * Only the XML-attribute constructor exists, so this preference is made by inflating a
     * preferences layout.
     */
    public StyledEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This method styles the EditField and Dialog. Theme-aware + API-aware.
     */
    @Override
    protected void showDialog(Bundle savedInstanceState) {
        // The parent creates and shows the dialog here; getDialog and getEditText are used only
        // after this call.
        super.showDialog(savedInstanceState);
        Utils.styleDialog((AlertDialog) getDialog(), getContext());

        // set maximum number of characters
        getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxInputChars)});

        // style EditText according to API version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // style text color
            if (((BaseActivity) getContext()).dataModel.isThemeDark())
                getEditText().setTextColor(getContext().getResources().getColor(R.color.white_color));
            else
                getEditText().setTextColor(getContext().getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
            // style Background Filter

            Drawable background = getEditText().getBackground();

            // Below Lollipop the context is cast to BaseActivity, so the preference must be shown
            // from such an activity; a dark theme tints with white, a light one with dark gray,
            // and SRC_ATOP recolors only the drawable's visible pixels.
            if (((BaseActivity) getContext()).dataModel.isThemeDark())
                background.setColorFilter(getContext().getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
            else
                background.setColorFilter(getContext().getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray), PorterDuff.Mode.SRC_ATOP);
            // set background
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                getEditText().setBackground(background);
            else
                getEditText().setBackgroundDrawable(background);
        }
    }
}
