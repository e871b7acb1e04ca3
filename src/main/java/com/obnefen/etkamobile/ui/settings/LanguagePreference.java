package com.obnefen.etkamobile.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.obnefen.etkamobile.R;

/**
 * This Preference implements the ListPreference.
 * Lets the user choose a language.
 */
public class LanguagePreference extends StyledListPreference {

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LanguagePreference(Context context) {
        super(context);
        init();
    }

    /**
     * Entries and values are matched by index, so both arrays must have the same length; "en" is
     * the value used before any choice.
     */
    protected void init() {
        // app is supporting these languages
        setEntries(getContext().getResources().getStringArray(R.array.languages));
        setEntryValues(getContext().getResources().getStringArray(R.array.languageValuesISO));

        setDefaultValue("en");
    }
}
