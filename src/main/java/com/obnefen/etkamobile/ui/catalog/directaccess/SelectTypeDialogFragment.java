/*
 * Shows a dialog of radio buttons for choosing one type by its display name and reports the
 * matching type code, together with the stored SelectType, to a hosting MainNavigationActivity.
 * setAvailableTypes must run before the dialog is built: it pairs names with codes and sorts the
 * names. onStart disables OK until a radio button is checked, and the check listener records its
 * index. Cancel, back and the negative button all finish the host activity. Any pause dismisses
 * the dialog.
 */
package com.obnefen.etkamobile.ui.catalog.directaccess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SelectTypeDialogFragment extends DialogFragment {

    @SuppressWarnings("all")
    private final String CLASS_LOG_TAG = this.toString();
    /**
     * Type codes, paired by index with availableTypeNames as passed in.
     */
    private List<String> availableTypes = new ArrayList<>();
    private List<String> availableTypeNames = new ArrayList<>();
    private MainNavigationActivity.SelectType selectType;
    /**
     * Index into the sorted names of the checked radio button; -1 until one is checked.
     */
    private int checkedId = -1;
    private String title;
    /**
     * Maps each display name to its code, so sorting the names keeps the pairing; a repeated name
     * keeps the code of its last occurrence.
     */
    private HashMap<String, String> typesMap = new HashMap<>();

    public void setAvailableTypes(List<String> types, List<String> typesNames, MainNavigationActivity.SelectType selectType) {
        this.availableTypes = types;
        this.availableTypeNames = typesNames;
        this.selectType = selectType;
        setUpTypesMap();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void setUpTypesMap() {
        // Pairs by index before sorting. Example: codes [A1, B2] and names [zeta, Alpha] give
        // zeta→A1 and Alpha→B2; the names sort in place to [Alpha, zeta], so radio index 0
        // resolves to B2.
        for (int i = 0; i < availableTypes.size(); i++) {
            typesMap.put(availableTypeNames.get(i), availableTypes.get(i));
        }
        Collections.sort(availableTypeNames, String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses on every pause without needing saved state.
        dismissAllowingStateLoss();
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("all")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#" + "onCreateDialog()");
        }

        // Keeps the fragment, and its fields, across configuration changes.
        setRetainInstance(true);

        if (availableTypes.isEmpty() || availableTypeNames.isEmpty()) {
            dismiss();
            getActivity().finish();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_markets, null);
        builder.setView(view);
        if (title != null) {
            builder.setTitle(title);
        } else {
            builder.setTitle(R.string.textMessage);
        }
        // OK is only enabled after a check, so checkedId is a valid index here; the callback runs
        // only when the host is MainNavigationActivity.
        builder.setPositiveButton(getActivity().getString(R.string.textLabelOK), (dialog, which) -> {
            if (getActivity() instanceof MainNavigationActivity) {
                ((MainNavigationActivity) getActivity()).handleSelectType(typesMap.get(availableTypeNames.get(checkedId)), selectType);
                dismiss();
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.textCancel), (dialog, which) -> {
            dismiss();
            getActivity().finish();
        });
        RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        // Buttons are added in sorted order, so a child index equals a position in
        // availableTypeNames.
        for (String name : availableTypeNames) {
            RadioButton rdbtn = new RadioButton(getActivity());
            rdbtn.setText(name.toUpperCase());
            int screenSize = Utils.getCurrentScreenSize(getContext());
            // Large and normal screens get a matching text style; other sizes keep the default.
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) { //Large
                rdbtn.setTextAppearance(getContext(), R.style.TextLarge);
            } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) { //Medium
                rdbtn.setTextAppearance(getContext(), R.style.TextMedium);
            }
            radioGroup.addView(rdbtn);
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Turns the checked view id into a child index by scanning the group's children.
            int rbCount = group.getChildCount();
            for (int i = 0; i < rbCount; i++) {
                RadioButton btn = (RadioButton) group.getChildAt(i);
                if (btn.getId() == checkedId) {
                    SelectTypeDialogFragment.this.checkedId = i;
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside touch finishes the host as well.
        getActivity().finish();
    }

    @Override
    public void onStart() {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onStart()");
        }
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Disabled on every start until the user checks a button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        Utils.styleDialog(dialog, getActivity());
    }

    @Override
    public void show(FragmentManager fragmentManager, String dialogName) {
        // An IllegalStateException from showing, such as one raised after the host's state has
        // been saved, is logged as a warning instead of propagating.
        try {
            super.show(fragmentManager, dialogName);
        } catch (IllegalStateException ex) {
            if (Utils.isLoggingActive(getActivity())) {
                Log.w("com.obnefen.etkamobile", CLASS_LOG_TAG + "#" + "show(): " + ex.getMessage());
            }
        }
    }

    /**
     * Callback contract for receiving the selected type code together with the SelectType the
     * dialog was given.
     */
    public interface TypeDialogSelectListener {
        void handleSelectType(String selectedType, MainNavigationActivity.SelectType selectTypeCode);
    }

}
