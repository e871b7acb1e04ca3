/*
 * A dialog fragment for editing the name, IP address and port of the service stored at the model
 * index passed as argument "etkaServiceIndex". onCreateDialog builds the AlertDialog and keeps the
 * inflated view. Then onStart resolves the target fragment as the listener, styles the dialog and
 * wires the fields once through setupViews. Update validates the input with getServiceDataValues
 * and refuses a change that would match another favourite. Otherwise it writes the values into the
 * model item in place, and the listener is told after every Update click. The instance is retained
 * across configuration changes.
 */
package com.obnefen.etkamobile.ui.settings.socketservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServiceDataItem;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.util.Utils;

public class EtkaServiceDetailsDialogFragment extends DialogFragment{


    private final String CLASS_LOG_TAG = this.toString();

    private EditText ipAddress;
    private EditText name;
    private EditText port;
    /**
     * Index into EtkaServicesModel.INSTANCE; it is read again from the arguments in each
     * onCreateDialog.
     */
    private int etkaServiceIndex;
    private UpdateServiceDetailsListener callbackObject;
    /**
     * Holds a freshly inflated view from onCreateDialog until the next onStart sets it up, then is
     * cleared.
     */
    private View view;
    private boolean fillFromModel;


    public interface UpdateServiceDetailsListener {
        void updateServiceDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // clear the dismiss message of the retained dialog
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Takes the fields of the dialog's view, fills them from the model on a fresh creation, and
     * wires the watchers. Each watcher enables Update only when all three fields are non-empty.
     * The port and name watchers also set the button colour.
     */
    private void setupViews(View view) {
        ipAddress = view.findViewById(R.id.serviceAddressDefDetails);
        name = view.findViewById(R.id.serviceNameDefDetails);
        port = view.findViewById(R.id.editTextServicePortDefDetails);
        if (fillFromModel) {
            ipAddress.setText(EtkaServicesModel.INSTANCE.getItem(etkaServiceIndex).getIp());
            name.setText(EtkaServicesModel.INSTANCE.getItem(etkaServiceIndex).getName());
            port.setText(String.valueOf(EtkaServicesModel.INSTANCE.getItem(etkaServiceIndex).getPort()));
        }

        ipAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

                if (s.length() != 0 && name.getText().length() != 0 && port.getText().length() != 0) {
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setEnabled(false);
                }
            }
        });

        port.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

                if (s.length() != 0 && name.getText().length() != 0 && ipAddress.getText().length() != 0) {
                    positiveButton.setEnabled(true);
                    positiveButton.setTextColor(getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
                } else {
                    positiveButton.setEnabled(false);
                    positiveButton.setTextColor(getResources().getColor(R.color.etkatheme_color_light_gray));
                }
            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

                if (s.length() != 0 && ipAddress.getText().length() != 0 && port.getText().length() != 0) {
                    positiveButton.setEnabled(true);
                    positiveButton.setTextColor(getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
                } else {
                    positiveButton.setEnabled(false);
                    positiveButton.setTextColor(getResources().getColor(R.color.etkatheme_color_light_gray));
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are filled from the model only on a fresh creation. After a restore the text
        // comes from the dialog's saved state.
        fillFromModel = savedInstanceState == null;
        // Bundle.getInt returns 0 when the key is missing, so a missing index edits item 0.
        etkaServiceIndex = this.getArguments().getInt("etkaServiceIndex");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed, because the AlertDialog provides the container for the view.
        View view = inflater.inflate(R.layout.fragment_service_details, null);
        builder.setView(view);

        builder.setTitle(getString(R.string.messageEditServiceDetails));
        builder.setPositiveButton(getString(R.string.textUpdate), (dialog, id) -> {
            EtkaServiceDataItem newDataItem = getServiceDataValues();
            // A null result means validation failed and an error box is already shown, so the
            // model is left unchanged.
            if (newDataItem != null) {
                // A favourite is a conflict only when the values differ from the item being
                // edited. Saving favourite A unchanged passes, because equals is true. Changing it
                // to match favourite B shows the message, and the model stays untouched.
                if (!EtkaServicesModel.INSTANCE.getItem(etkaServiceIndex).equals(newDataItem) &&
                        EtkaServicesModel.INSTANCE.isFavorite(newDataItem)) {
                    Utils.displayMessageBox(getString(R.string.messageAlreadyFavoriteCancel), null, getActivity());
                } else {
                    EtkaServicesModel.INSTANCE.getItem(etkaServiceIndex).setName(name.getText().toString());
                    EtkaServicesModel.INSTANCE.getItem(etkaServiceIndex).setIp(ipAddress.getText().toString());
                    // The port text already passed parseInt in getServiceDataValues, so this
                    // conversion succeeds.
                    EtkaServicesModel.INSTANCE.getItem(etkaServiceIndex).setPort(Integer.valueOf(port.getText().toString()));
                    dismiss();
                }
            }
            // Runs after every Update click, including rejected input, so the caller always
            // refreshes.
            callbackObject.updateServiceDetails();
        });
        builder.setNegativeButton(getString(R.string.textCancel), (dialog, id) -> EtkaServiceDetailsDialogFragment.this.getDialog().cancel());

        // Kept for onStart, where the dialog is already shown and its positive button, which the
        // watchers fetch, exists.
        this.view = view;

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The caller sets the target with setTargetFragment. A target of the wrong type is
            // rethrown with an explanatory message.
            callbackObject = (UpdateServiceDetailsListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement UpdateServiceDetailsListener");
        }
        // With no target there is nobody to notify, so the dialog closes.
        if(callbackObject == null){
            this.dismiss();
        }

        Utils.styleDialog((AlertDialog) getDialog(), getContext());
        // Each new dialog view is set up once; a later onStart keeps the user's edits.
        if (view != null) {
            setupViews(view);
            view = null;
        }
    }

    /**
     * Checks the address first and then the port, and returns null after the first failure, so
     * wrong input in both fields shows only the address message. The name is not checked here.
     */
    private EtkaServiceDataItem getServiceDataValues() {
        String serviceName = name.getText().toString();
        String address = ipAddress.getText().toString();
        if (!Utils.stringIsIp(address)) {
            handleIpAddressEntryError();
            return null;
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.getText().toString());
        } catch (NumberFormatException e) {
            handlePortEntryError();
            return null;
        }
        // For example, "8080" passes, while "443" (at most 1023) and "70000" (over 65535) show the
        // port error; text that is not a number fails earlier, in parseInt.
        if ((portNumber > 65535) || portNumber <= 1023) { // valid is 1024-65535
            handlePortEntryError();
            return null;
        }
        return new EtkaServiceDataItem(address, portNumber, serviceName);
    }

    /**
     * After the message box closes, focus goes back to the address field, and if it takes focus
     * the soft keyboard is forced visible so the user can correct the entry.
     */
    private void handleIpAddressEntryError() {
        Utils.displayMessageBox(getString(R.string.messageWrongIpAddressFormat),
                (dialog, which) -> {
                    if (ipAddress.requestFocus()) {
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }, getActivity());
    }

    /**
     * Same as handleIpAddressEntryError, but returns focus to the port field.
     */
    private void handlePortEntryError() {
        Utils.displayMessageBox(getString(R.string.messageWrongPortFormat),
                (dialog, which) -> {
                    if (port.requestFocus()) {
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }, getActivity());
    }
}
