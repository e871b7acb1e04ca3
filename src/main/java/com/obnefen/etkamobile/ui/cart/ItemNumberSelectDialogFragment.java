/*
 * Shows a retained dialog where the user edits a positive quantity and sends it to the hosting
 * activity. onCreateDialog reads the index, the group and child positions and the starting number,
 * from saved state if present or else from the arguments. It builds an AlertDialog around the
 * inflated number field and keeps that view. onStart styles the dialog and passes the view to
 * setupViews, because the Update button can only be looked up once super.onStart has shown the
 * dialog. Every edit disables Update unless the text parses to a number above zero, and that
 * number becomes currentNumber.
 */
package com.obnefen.etkamobile.ui.cart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

public class ItemNumberSelectDialogFragment extends DialogFragment {

    private final String CLASS_LOG_TAG = toString();

    /**
     * The quantity that Update sends; a value of -1 from state or arguments means no starting
     * number was given.
     */
    private int currentNumber;
    /**
     * -1 marks a position or index as unset; the Update handler chooses which listener overload to
     * call by which of these are non-negative.
     */
    private int mChildPosition = -1, mGroupPosition = -1, mIndex = -1;
    /**
     * Layout inflated in onCreateDialog and kept here so that onStart can pass it to setupViews.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this instance and its fields across configuration changes, while onCreateDialog
        // still builds a fresh dialog each time.
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained fragment, clearing the dismiss message means the dialog torn down with
        // the view does not report a dismiss that would remove the fragment.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }


    /**
     * Called from onStart rather than onCreateDialog because the text watcher and the Done action
     * both need the shown dialog's positive button.
     */
    private void setupViews(View view) {

        final EditText edittext = view.findViewById(R.id.editTextNumber);

        // The field starts at currentNumber, which after a restore is the last valid value typed.
        edittext.setText(String.valueOf(currentNumber));
        edittext.requestFocus();

        ((BaseActivity) getActivity()).showSoftKeyBoard();

        edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Button updateButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

                // Update is disabled before the text is checked, so empty or non-positive input
                // leaves it off; "0" parses to 0, fails the test below, and currentNumber keeps
                // its previous value.
                updateButton.setEnabled(false);

                if (s.length() != 0) {

                    int newNumberVal = Integer.valueOf(s.toString());

                    if (newNumberVal > 0) {

                        // currentNumber follows only accepted entries, so Update always sends the
                        // last positive number typed.
                        currentNumber = newNumberVal;

                        updateButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edittext.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Done action behaves like pressing Update, so it does nothing while
            // Update is disabled.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AlertDialog d = (AlertDialog) getDialog();
                if (d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled())
                    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Unlike the other keys, index has no default, so a missing key yields 0 instead of
            // -1.
            mIndex = savedInstanceState.getInt("index");
            currentNumber = savedInstanceState.getInt("currentNumber", -1);
            mChildPosition = savedInstanceState.getInt("childPosition", -1);
            mGroupPosition = savedInstanceState.getInt("groupPosition", -1);
        } else {
            mIndex = getArguments().getInt("index");
            currentNumber = getArguments().getInt("currentNumber", -1);
            mGroupPosition = getArguments().getInt("groupPosition", -1);
            mChildPosition = getArguments().getInt("childPosition", -1);
        }

        // A negative starting number requests dismissal, but the method still goes on to build and
        // return a dialog.
        if (currentNumber < 0) {
            this.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_number_select, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.textQuantity));

        // If both positions are set, for example group 2 and child 0, the handler calls
        // updateNumber(2, 0, n). If both are -1 and the index is 5, it calls updateNumber(5, n).
        // If none is set, it calls nothing. The dialog is cancelled only when the activity
        // implements the listener.
        builder.setPositiveButton(
                getString(R.string.textUpdate),
                (dialog, id) -> {
                    if (getActivity() instanceof UpdateNumberListener) {
                        if ((mGroupPosition >= 0 && mChildPosition >= 0))
                            ((UpdateNumberListener) getActivity()).updateNumber(mGroupPosition, mChildPosition, currentNumber);
                        else if (mIndex >= 0)
                            ((UpdateNumberListener) getActivity()).updateNumber(mIndex, currentNumber);
                        getDialog().cancel();
                    }
                });
        builder.setNegativeButton(
                getString(R.string.textCancel),
                (dialog, id) -> getDialog().cancel());
        this.view = view;
        return builder.create();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Styling comes after super.onStart, which is where the dialog is shown.
        Utils.styleDialog((AlertDialog) getDialog(), getContext());

        setupViews(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // All four values are saved so that onCreateDialog can restore the same target and the
        // typed number.
        outState.putInt("currentNumber", currentNumber);
        outState.putInt("childPosition", mChildPosition);
        outState.putInt("groupPosition", mGroupPosition);
        outState.putInt("index", mIndex);

        super.onSaveInstanceState(outState);
    }

    /**
     * The hosting activity implements this interface; the two overloads match the two ways a cart
     * row is addressed, by group and child position or by a single index.
     */
    public interface UpdateNumberListener {
        void updateNumber(int groupPosition, int childPosition, int newNumber);

        void updateNumber(int index, int newNumber);
    }
}
