/*
 * Lets the user type a service address, port and name, and shows the shared connect button only
 * while address and port both hold text. On connect, the input is validated into an
 * EtkaServiceDataItem. Any current connection is then closed, the views are disabled and the model
 * connects in the background. initViews must run before updateUI does anything; initDone guards
 * this.
 */
package com.obnefen.etkamobile.ui.settings.socketservice;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServiceDataItem;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

/**
 * Connects to a service entered by hand: IP address, port and an optional name. A successful
 * connect makes it the default service and a favorite.
 */
public class EtkaServicesManualFragment extends EtkaServicesBaseFragment {

    private EditText ipAddress;
    private EditText name;
    private EditText port;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is created.
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_service_details, container, false);
    }

    protected void initViews() {
        super.initViews();
        ipAddress = getView().findViewById(R.id.serviceAddressDefDetails);
        name = getView().findViewById(R.id.serviceNameDefDetails);
        port = getView().findViewById(R.id.editTextServicePortDefDetails);

        // Only address and port are watched, because the name is optional and does not decide
        // whether the button shows.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        ipAddress.addTextChangedListener(watcher);
        port.addTextChangedListener(watcher);

        // Set last, so updateUI never reaches the fields before they are assigned.
        initDone = true;
    }

    /**
     * The connect button is shared by all pages, so only the page in view shows it, once IP and
     * port are filled in.
     */
    @Override
    void updateUI() {
        super.updateUI();
        // getUserVisibleHint is true only for the page currently shown, so pages not in view leave
        // the button as it is.
        if (initDone && getUserVisibleHint()) {
            if (ipAddress.length() != 0 && port.length() != 0) {
                connectButton.show();
            } else {
                connectButton.hide();
            }
        }
    }

    @Override
    void onConnectButton() {
        EtkaServiceDataItem service = getServiceDataValues();
        if (service != null) {
            // The current connection is asked to close before the new connect starts.
            if (EtkaServicesModel.INSTANCE.isConnected()) {
                EtkaServicesModel.INSTANCE.disconnectFromEtkaService(getActivity());
            }
            // Disabled so the input cannot be changed or submitted again while the background
            // connect runs.
            disableViews();
            // The host activity must be a BaseActivity, or this cast throws.
            EtkaServicesModel.INSTANCE.connectToEtkaServiceInBackground((BaseActivity) getActivity(), service);
        }
    }

    /**
     * Checked as in EtkaServiceDetailsDialogFragment: a valid IP and a port in 1024..65535.
     * Returns null after showing an error.
     */
    private EtkaServiceDataItem getServiceDataValues() {
        String address = ipAddress.getText().toString();
        if (!Utils.stringIsIp(address)) {
            Utils.displayMessageBox(getString(R.string.messageWrongIpAddressFormat),
                    (dialog, which) -> ipAddress.requestFocus(), getActivity());
            return null;
        }
        int portNumber;
        try {
            // Empty or non-numeric text, or a number too large for an int, falls back to 0, which
            // the range check rejects. Example: "80" is rejected, "8080" is accepted, "70000" is
            // rejected.
            portNumber = Integer.parseInt(port.getText().toString());
        } catch (NumberFormatException e) {
            portNumber = 0;
        }
        if ((portNumber > 65535) || portNumber <= 1023) { // valid is 1024-65535
            Utils.displayMessageBox(getString(R.string.messageWrongPortFormat),
                    (dialog, which) -> port.requestFocus(), getActivity());
            return null;
        }
        // The name may be empty.
        return new EtkaServiceDataItem(address, portNumber, name.getText().toString());
    }
}
