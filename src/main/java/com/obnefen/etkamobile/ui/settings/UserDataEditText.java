/*
 * An edit-text preference whose input limit, the inherited mMaxInputChars, is set to 40
 * characters.
 */
package com.obnefen.etkamobile.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

public class UserDataEditText extends StyledEditTextPreference {

    public UserDataEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxInputChars = 40;
    }

}
