/*
 * A settings entry that lets the user pick a whole number from 0 to 30 in a dialog and stores it
 * as an int preference. The dialog content is built in code as a centred NumberPicker. When the
 * dialog opens, the picker gets its range and the current value. Only OK writes the chosen number
 * back. When the dialog is shown, the picker's divider is recoloured through reflection and the
 * shared dialog styling is applied. mValue holds the in-memory copy, and every change goes through
 * setValue, which also persists it.
 */
package com.obnefen.etkamobile.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.util.Utils;

import java.lang.reflect.Field;

public class StyledNumberPickerPreference extends DialogPreference {

    /**
     * Taken once from toString when the instance is created and used only as a prefix in error log
     * lines.
     */
    private final String CLASS_LOG_TAG = this.toString();

    /**
     * Changed only by setValue, which also persists it.
     */
    private int mValue;
    /**
     * Recreated each time onCreateDialogView runs, so it always refers to the picker in the dialog
     * that is open now.
     */
    private NumberPicker picker;
    /**
     * Lower bound of the picker, and also the fallback when no stored or XML default value exists.
     */
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 30;

    public StyledNumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledNumberPickerPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        // WRAP_CONTENT with CENTER gravity keeps the picker its natural size in the middle of the
        // dialog instead of stretched to one side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The range is set before the value, so setValue clamps an out-of-range stored number into
        // 0..30; a stored 45, for example, is shown as 30.
        picker.setMinValue(MIN_VALUE);
        picker.setMaxValue(MAX_VALUE);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves both mValue and the stored int unchanged.
        if (positiveResult) {
            setValue(picker.getValue());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, giving 0 when the attribute holds no usable number.
        return a.getInt(index, MIN_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
             Object defaultValue) {
        // Restoring uses the stored int (0 if none); otherwise the XML default is used, and
        // setValue persists it either way.
        setValue(restorePersistedValue ? getPersistedInt(MIN_VALUE) : (Integer)defaultValue);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        final AlertDialog dialog = (AlertDialog) getDialog();

        // Must come after super.showDialog, because that call creates the dialog view and with it
        // the picker whose field is changed.
        setDividerColor();

        Utils.styleDialog(dialog, getContext());
    }

    private void setDividerColor() {
        // Searches NumberPicker's declared fields for the one named mSelectionDivider and swaps
        // its drawable for a solid dark grey one; if no such field exists, the loop ends and
        // nothing changes.
        Field pickerFields[] = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(getContext().getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    // On failure the error is logged only when logging is enabled, and the default
                    // divider stays.
                    if (Utils.isLoggingActive(getContext())) {
                        Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#setDividerColor(): " + e.getMessage());
                    }
                    return;
                }
            }
        }
    }

    private void setValue(int value) {
        this.mValue = value;
        persistInt(this.mValue);
    }

    private int getValue() {
        return this.mValue;
    }
}
