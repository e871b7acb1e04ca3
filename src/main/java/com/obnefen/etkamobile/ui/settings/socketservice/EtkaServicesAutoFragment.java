/*
 * Finds ETKA services on the local network by UDP broadcast and lists them for selection. A
 * refresh gesture or menu action calls findEtkaServices, which shows a progress dialog and starts
 * ScanForEtkaServicesTask. The task's background thread sends requests, parses each reply into an
 * EtkaServiceDataItem and posts it to the UI thread, which adds it to the list inherited from the
 * base fragment. Progress updates and the final result redraw the list through updateData, which
 * swaps found items for the model's stored copies. The favourite and default menu actions are
 * shown by onCheck when a service is checked, and hidden on uncheck, on menu preparation and in
 * disableViews.
 */
package com.obnefen.etkamobile.ui.settings.socketservice;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServiceDataItem;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class EtkaServicesAutoFragment extends EtkaServicesBaseFragment {

    /**
     * Assigned in onResume together with its refresh listener, which starts a scan.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Root inflated in onCreateView; onResume looks up the refresh layout in it.
     */
    private View view;

    /**
     * Class to scan for local services by sending broadcast and listening to response.
     * Broadcast is sent again after each receive timeout; gives up after 3 timeouts.
     */
    public class ScanForEtkaServicesTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Marker a reply must contain to be parsed; the request payload built in trySendBroadCast
         * does not contain it, so a packet carrying the request text is ignored.
         */
        private static final String ETKA_MOBILE_CONNECT_RESPONSE = "ETKA_MOBILE_CONNECT_RESPONSE";
        private static final String ETKA_MOBILE_CONNECT_REQUEST = "ETKA_MOBILE_CONNECT_REQUEST";
        /**
         * Each expiry spends one of the TIME_TO_WAIT_FOR_BC tries and triggers a new broadcast, so
         * a scan that gets no replies lasts about three seconds plus send time.
         */
        private static final int SOCKET_TIMEOUT_RCV_BC = 1000; // ms
        private static final int TIME_TO_WAIT_FOR_BC = 3; //before giving up
        /**
         * Bound to the broadcast port in doInBackground; closed before pollServices returns on
         * every path, or in onCancelled.
         */
        private DatagramSocket broadCastSocket;
        /**
         * Shown in the progress text; changed only by the runnable posted in handleFoundService,
         * so it is read and written on the UI thread.
         */
        private int numFoundServices;

        @Override
        public void onPreExecute() {
            // Runs on the UI thread; each scan starts from an empty list, and invalidating the
            // menu re-runs onPrepareOptionsMenu, which hides the selection-dependent items.
            list.clear();
            getActivity().invalidateOptionsMenu();
        }

        @Override
        protected Boolean doInBackground(Void... input) {

            //prepare udp socket on port 7654 to send broadcast and receive response
            try {
                // If binding fails, for example because another socket still holds the port, the
                // task ends with false and onPostExecute reports that no service was found.
                broadCastSocket = new DatagramSocket(EtkaServicesModel.STD_ETKA_BCAST_PORT);
                broadCastSocket.setBroadcast(true);
            } catch (IOException e) {
                if (broadCastSocket != null) {
                    broadCastSocket.close();
                }
                return false;
            }

            return pollServices();
        }

        /**
         * Loops until TIME_TO_WAIT_FOR_BC receive timeouts have happened in total; replies and
         * unrelated packets neither reset nor spend the count. Example: a reply, a timeout, two
         * replies, then two timeouts ends the loop after the third timeout with true. It returns
         * true if at least one packet held the response marker, even if parsing that packet
         * failed.
         */
        private Boolean pollServices() {
            boolean success = false;
            int i = TIME_TO_WAIT_FOR_BC;

            boolean send = true;

            do {
                // Publishes the remaining tries, counting down 3, 2, 1.
                publishProgress(i);
                // A fresh buffer each iteration, so text from an earlier, longer packet cannot
                // remain in it.
                byte[] receiveBuffer = new byte[1024];

                DatagramPacket receiverPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                // Send packet on first run and after each timeout
                try {
                    if (send) {
                        trySendBroadCast();
                        send = false;
                    }
                    broadCastSocket.setSoTimeout(SOCKET_TIMEOUT_RCV_BC);
                    // Blocks for at most SOCKET_TIMEOUT_RCV_BC ms; the timeout is set before every
                    // call, so each wait is bounded.
                    broadCastSocket.receive(receiverPacket);
                } catch (SocketTimeoutException ste) {
                    // continue still evaluates the while condition, so the loop stops once i
                    // reaches 0; otherwise the next iteration broadcasts again.
                    i--;
                    send = true;
                    continue;
                } catch (IOException ioe) {
                    // Any other socket error ends the scan with false and frees port 7654.
                    broadCastSocket.close();
                    return false;
                }
                // Unused buffer bytes decode as NUL characters, which trim removes from the end.
                String receiveData = (new String(receiveBuffer)).trim();
                // Only contains is checked here; handleFoundService strips the marker by its
                // length, treating it as a prefix.
                if (receiveData.contains(ETKA_MOBILE_CONNECT_RESPONSE)) {
                    this.handleFoundService(receiveData);
                    publishProgress(i);
                    success = true;
                }

            } while (i > 0);

            broadCastSocket.close();
            return success;

        }

        /**
         * Parses a reply made of the marker, one separator character, then host:port or
         * host:port:name. Example: after the prefix, "host:7654:Workshop" gives host "host", port
         * 7654 and name "Workshop"; "host:7654" or more than three parts give the localized
         * unknown text as name. A non-numeric port throws NumberFormatException, which is logged,
         * and the reply is dropped.
         */
        private void handleFoundService(String receiveData) {
            String serviceName;
            // response prefix plus separator
            int prefixLength = ETKA_MOBILE_CONNECT_RESPONSE.length() + 1;

            if (receiveData.length() < prefixLength) {
                logInvalidBroadcast("response too short");
                return;
            }

            String answer = receiveData.substring(prefixLength);
            String[] parts = answer.split(":");
            if (parts.length < 2) {
                logInvalidBroadcast("missing host or port");
                return;
            }

            try {
                serviceName = parts.length == 3 ? parts[2] : getActivity().getResources().getString(R.string.textUnknown);

                EtkaServiceDataItem etkaServiceDataItem = new EtkaServiceDataItem(parts[0], Integer.valueOf(parts[1]), serviceName);

                // make sure that only new services are considered; the list belongs to the UI
                // thread, which runs this before the progress update that follows
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Duplicates are decided by the item's equals method, so a service that
                    // answers each repeated broadcast is added and counted once.
                    if (!list.contains(etkaServiceDataItem)) {
                        list.add(etkaServiceDataItem);
                        numFoundServices++;
                    }
                });

            } catch (NumberFormatException nfe) {
                if (Utils.isLoggingActive(getActivity())) {
                    Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG +
                            "#doInBackground(): received broadcast invalid: " + nfe.getMessage());
                }

            }
        }

        /**
         * Shared log path for replies rejected before parsing; it logs only when logging is active
         * for the activity.
         */
        private void logInvalidBroadcast(String reason) {
            if (Utils.isLoggingActive(getActivity())) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG +
                        "#doInBackground(): received broadcast invalid: " + reason);
            }
        }

        @Override
        public void onProgressUpdate(Integer[] progress) {
            // Skipped when the fragment is detached, since the activity cast and getString need a
            // host. Enabling and redrawing on every tick lets services appear while the scan is
            // still running.
            if (getActivity() != null) {
                ((EtkaServicesActivity) getActivity()).setProgressDialogText(getString(R.string.messageScanForServices) +
                        "\n" + progress[0] + " " +
                        getString(R.string.messageScanForServicesLine2) + "\n" + getString(R.string.messageScanForServicesLine3) +
                        ": " + numFoundServices);
                enableViews();
                updateData();
            }
        }

        @Override
        public void onCancelled() {
            // Runs on the UI thread instead of onPostExecute when the task was cancelled, for
            // example by a new scan in findEtkaServices, so it only releases the socket and leaves
            // the dialog and refresh indicator to the next task.
            if (broadCastSocket != null) {
                broadCastSocket.disconnect();
                broadCastSocket.close();
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (getActivity() != null) {
                updateData();
                ((EtkaServicesActivity) getActivity()).dismissProgressDialog();
                // On success the list is enabled with nothing selected; on failure, including a
                // scan in which no reply held the marker, a snackbar reports that no local service
                // was found.
                if (success) {
                    enableViews();
                    clearSelection();
                } else {
                    Utils.snackShort(getString(R.string.messageErrorNoLocalService),
                            getActivity().findViewById(android.R.id.content));
                }
            }
            // Outside the activity check, so the swipe indicator stops even after the fragment is
            // detached.
            swipeRefreshLayout.setRefreshing(false);
        }

        /**
         * Sends a broadcast to 255.255.255.255 and to the broadcast address of every
         * active non-loopback network interface.
         *
         * @throws IOException if socket error
         */
        private void trySendBroadCast() throws IOException {
            // Payload is the request marker, an underscore and the port number as decimal text;
            // getBytes uses the platform default charset.
            String payLoad = ETKA_MOBILE_CONNECT_REQUEST + "_" + String.valueOf(EtkaServicesModel.STD_ETKA_BCAST_PORT);
            byte[] sendData = payLoad.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
                    InetAddress.getByName("255.255.255.255"), EtkaServicesModel.STD_ETKA_BCAST_PORT);
            broadCastSocket.send(sendPacket);

            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }
                Iterator<InterfaceAddress> it = networkInterface.getInterfaceAddresses().iterator();
                while (it.hasNext()) {
                    InterfaceAddress interfaceAddress = it.next();
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    // getBroadcast returns null for IPv6 addresses, so only IPv4 subnets get a
                    // packet of their own.
                    if (broadcast == null) {
                        continue;
                    }
                    sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, EtkaServicesModel.STD_ETKA_BCAST_PORT);
                    broadCastSocket.send(sendPacket);
                }

            }    // for all interfaces

        }

    }

    /**
     * Most recently started scan, kept so that a new scan can cancel it.
     */
    private ScanForEtkaServicesTask scanTask;

    /**
     * Executes Asynctask  {@link ScanForEtkaServicesTask}
     */
    private void findEtkaServices() {
        ((EtkaServicesActivity) getActivity()).showProgressDialog(this.getString(R.string.messageScanForServices));
        ((EtkaServicesActivity) getActivity()).setProgressDlgCancelable(false);
        EtkaServicesModel.INSTANCE.cleanUpUnusedServices();
        // cancel(true) flags and interrupts the old task; with SERIAL_EXECUTOR the new task's
        // doInBackground starts only after the old one has returned, by which time the old socket
        // is closed and the port can be bound again.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        scanTask = new ScanForEtkaServicesTask();
        scanTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    /**
     * Adds through the base class, then takes the unchecked path of onCheck, which hides the
     * selection menu items and clears the selection; that path never reads the position.
     */
    protected void addServiceToFavorites(EtkaServiceDataItem currentSelService) {
        super.addServiceToFavorites(currentSelService);
        onCheck(EtkaServicesModel.INSTANCE.getItemIndex(currentSelService), false);
    }

    /**
     * Replaces list items by their counterparts stored in the model, if present,
     * then updates views.
     */
    void updateData() {
        // Builds a new list rather than replacing items during iteration; order and size are kept,
        // so row positions stay valid while rows show the model's copy of each known service.
        List<EtkaServiceDataItem> tmp = new ArrayList<>();
        for (EtkaServiceDataItem item : this.list) {
            if (EtkaServicesModel.INSTANCE.contains(item)) {
                int idx = EtkaServicesModel.INSTANCE.getItemIndex(item);
                tmp.add(EtkaServicesModel.INSTANCE.getItem(idx));
            } else {
                tmp.add(item);
            }
        }
        this.list = tmp;
        super.updateData();
    }

    /**
     * initDone is set last, so enableViews and the base onResume use title and the list only after
     * they have been found.
     */
    protected void initViews() {
        super.initViews();
        listView = getView().findViewById(R.id.listViewFoundServices);
        listAdapter = new ListAdapter(getActivity().getLayoutInflater());
        listView.setAdapter(listAdapter);

        connectButton = getActivity().findViewById(R.id.connectButton);

        title = getView().findViewById(R.id.textViewAvailServices);

        initDone = true;
    }

    protected void enableViews() {
        // title is null until initViews has run.
        if (initDone) {
            title.setText(getString(R.string.textAvailRemoteCatalog));
            showMenuItem(R.id.action_refresh);
        }
        super.enableViews();
    }

    protected void disableViews() {
        // Before the menu is first prepared there are no items to hide.
        if (menu != null) {
            hideMenuItem(R.id.action_add_to_favs);
            hideMenuItem(R.id.action_refresh);
            hideMenuItem(R.id.action_toggle_default);
        }
        super.disableViews();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // super stores the menu handle first, which hideMenuItem needs.
        super.onPrepareOptionsMenu(menu);
        hideMenuItem(R.id.action_toggle_default);
        hideMenuItem(R.id.action_add_to_favs);
    }

    @Override
    protected void onCheck(int position, boolean checked) {
        if (checked) {
            // Add-to-favourites is offered only for services not yet stored as favourites;
            // toggle-default is offered for any checked service.
            if (!EtkaServicesModel.INSTANCE.isFavorite(list.get(position))) {
                showMenuItem(R.id.action_add_to_favs);
            }
            showMenuItem(R.id.action_toggle_default);
        } else {
            hideMenuItem(R.id.action_add_to_favs);
            hideMenuItem(R.id.action_toggle_default);
        }
        super.onCheck(position, checked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container no view is inflated and view stays null.
        if (container == null) {
            return null;
        }
        view = inflater.inflate(R.layout.fragment_auto_discovery, container, false);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Each resume binds the swipe gesture to a new scan, replacing any earlier listener.
        swipeRefreshLayout.setOnRefreshListener(this::findEtkaServices);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_auto, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                findEtkaServices();
                return true;
            case R.id.action_toggle_default:
                toggleDefault();
                return true;
            case R.id.action_add_to_favs:
                // getSelectedService returns null when nothing is checked; the base method then
                // asks the user to select a service.
                addServiceToFavorites(getSelectedService());
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

}
