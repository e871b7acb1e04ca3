/*
 * Base for fragments that show ETKA services in a selectable list, with a connect button and
 * options menu owned by the host activity. Subclasses fill list and set initDone in their
 * initViews. onActivityCreated calls initViews and then wires row clicks, and both row clicks and
 * checkbox clicks in ListAdapter go through onCheck, which keeps at most one item selected and
 * shows or hides the connect button. Favourite and default changes go to
 * EtkaServicesModel.INSTANCE, and updateData redraws the rows from list. The menu handle is
 * captured in onPrepareOptionsMenu; until then the hide and show helpers do nothing.
 */
package com.obnefen.etkamobile.ui.settings.socketservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServiceDataItem;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A gather of some views and helper methods to display Etka services lists.
 *
 * @see EtkaServicesAutoFragment
 */
public abstract class EtkaServicesBaseFragment extends Fragment {


    // Helper constants and initializer
    // region
    protected final String CLASS_LOG_TAG = this.toString();
    /**
     * Set only by a subclass's initViews; it guards code that needs the views found there.
     */
    boolean initDone;
    /**
     * To determine if this particular fragment is currently visible
     * -> important if FloatingActionButton should be avail or not.
     */
    private boolean isVisibleToUser;
    // endregion
    /**
     * Menu handle
     *
     * @see #setDefServiceMenuItemTitle(boolean)
     * @see #hideMenuItem(int)
     */
    Menu menu;
    // ListView with adapter
    // region
    ListView listView;
    /**
     * List adapter. Only items currently in list are considered.
     */
    ListAdapter listAdapter = null;
    // endregion
    // Display header text above list view
    // region
    TextView title;
    // endregion
    // Hold list contents in fragment
    // region
    /**
     * List.
     * Must be filled within derived fragment.
     */
    List<EtkaServiceDataItem> list = new ArrayList<>();
    // endregion
    // Access to elements of host activity
    // region
    FloatingActionButton connectButton;
    // endregion

    /**
     * Enables the list view once views are initialized.
     */
    void enableViews() {
        // Does nothing before initDone, so the list stays disabled as disableViews left it during
        // initViews.
        if (initDone) {
            if (listView != null) {
                listView.setEnabled(true);
            }
        }
    }

    /**
     * Disables list view and hides connect button.
     */
    void disableViews() {
        // Called from initViews before a subclass has found its list view, hence the null checks.
        if (listView != null) {
            listView.setEnabled(false);
        }
        if (connectButton != null) {
            connectButton.hide();
        }
    }

    /**
     * Checked: makes position the only selected item and shows the connect button unless that
     * service is already connected. Unchecked: clears every selection and never reads position.
     * The adapter guard skips the redraw until a subclass has created the adapter.
     */
    void onCheck(int position, boolean checked) {
        if (checked) {
            toggleSelected(position);
            if (list.get(position).isConnected()) {
                connectButton.hide();
            } else {
                connectButton.show();
            }

        } else {
            clearSelection();
        }
        if (listAdapter != null) {
            updateData();
        }

    }

    /**
     * @return Selected service and null if no selection.
     */
    EtkaServiceDataItem getSelectedService() {
        // Returns the first selected item; toggleSelected keeps at most one selected.
        EtkaServiceDataItem etkaServiceListItem = null;
        for (EtkaServiceDataItem item : list) {
            if (item.isSelected()) {
                etkaServiceListItem = item;
                break;
            }
        }
        return etkaServiceListItem;
    }

    int getSelectedServiceIndex() {
        // -1 when nothing is selected.
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSelected()) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    protected void initViews() {
        connectButton = getActivity().findViewById(R.id.connectButton);
        // A long press shows the button's description as a snackbar; returning true consumes it,
        // so no click follows.
        connectButton.setOnLongClickListener(v -> {
            Utils.snackLong(getString(R.string.textConnect), getActivity().findViewById(android.R.id.content));
            return true;
        });
        // Starts with the list disabled and the connect button hidden; they are enabled once data
        // is present.
        disableViews();
    }

    /**
     * Does nothing without a selection. An open connection is closed first, then the new one is
     * started in the background; the views stay disabled until enableViews runs again, for example
     * from onResume or a visibility change.
     */
    void onConnectButton() {
        EtkaServiceDataItem selectedService = getSelectedService();
        if (selectedService != null) {
            if (EtkaServicesModel.INSTANCE.isConnected()) {
                EtkaServicesModel.INSTANCE.disconnectFromEtkaService(getActivity());
            }

            // Disable views and deactivate connectButton while connecting.
            disableViews();
            EtkaServicesModel.INSTANCE.connectToEtkaServiceInBackground((BaseActivity) getActivity(), selectedService);
            if (listAdapter != null) {
                // The unchecked path also hides the selection menu items in a subclass.
                onCheck(list.indexOf(selectedService), false);
            }
            clearSelection();
            connectButton.hide();
        }
    }

    /**
     * Clear selection and hide connect button.
     */
    protected void clearSelection() {
        for (EtkaServiceDataItem item : list) {
            item.setSelected(false);
        }
        if (connectButton != null) {
            connectButton.hide();
        }
    }

    /**
     * Check selected service and uncheck others since only one service should be selected
     * at a time.
     *
     * @param position position to set checked
     */
    private void toggleSelected(int position) {
        //only 1 service selected at a time
        for (int i = 0; i < list.size(); i++) {
            // Example: with three items and position 1, items 0 and 2 are cleared and only item 1
            // is selected, whatever was selected before.
            if (i == position) {
                list.get(i).setSelected(true);
            } else {
                list.get(i).setSelected(false);
            }
        }
    }

    /**
     * Add ServiceItem to favorite list. If the item is already a favorite,
     * asks whether to update the stored name.
     *
     * @param currentSelService ServiceItem to add
     */
    protected void addServiceToFavorites(final EtkaServiceDataItem currentSelService) {
        // Null means nothing is selected, and the user is asked to select a service.
        if (currentSelService != null) {
            if (EtkaServicesModel.INSTANCE.isFavorite(currentSelService)) {
                // prepare modal dialog to change displayed name or ignore
                Utils.displayMessageBox(getString(R.string.messageAlreadyFavorite), getString(R.string.textLabelYes),
                        getString(R.string.textCancel), (dialog, which) -> {
                            // On Yes, the model's stored favourite takes the name of the selected
                            // item; Cancel passes no listener.
                            EtkaServicesModel.INSTANCE.getItem(EtkaServicesModel.INSTANCE.getItemIndex(currentSelService)).
                                    setName(currentSelService.getName());
                            Utils.snackShort(getString(R.string.messageAddedToFavorites),
                                    getActivity().findViewById(android.R.id.content));
                        }, null, getActivity());
            } else {
                EtkaServicesModel.INSTANCE.setFavorite(currentSelService);
                Utils.snackShort(getString(R.string.messageAddedToFavorites),
                        getActivity().findViewById(android.R.id.content));
            }
        } else {
            Utils.snackShort(getString(R.string.messageSelectService),
                    getActivity().findViewById(android.R.id.content));
        }
    }

    /**
     * Updates ListView data - just a wrapper for listAdapter.notifyDataSetChanged()
     */
    void updateData() {
        // The adapter is null until a subclass's initViews creates it.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates UI elements of this fragment -toolbar elements NOT included-
     * default implementation just enables views.
     */
    void updateUI() {
        // Hook for subclasses; called from onResume and when the fragment becomes visible.
        enableViews();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onActivityCreated()");
        }
        super.onActivityCreated(savedInstanceState);
        // initViews runs here because it looks up views in the host activity.
        initViews();
        if (listView != null) {
            // Flips the row's checkbox and passes the new state to onCheck, so tapping a row acts
            // like tapping its checkbox.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                CheckBox cb = view.findViewById(R.id.checkBoxService);
                cb.setChecked(!cb.isChecked());
                onCheck(position, cb.isChecked());
            });
        }
        if (listAdapter != null) {
            updateData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreate()");
        }
        // setRetainInstance keeps this instance, and with it list and the selection, across
        // configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onResume()");
        }
        super.onResume();
        if (initDone) {
            if (listAdapter != null) {
                // Each resume starts with no service selected and the connect button hidden.
                clearSelection();
            }
            // The connect button belongs to the activity, so only the visible fragment binds its
            // click handler to itself.
            if (isVisibleToUser) {
                connectButton.setOnClickListener(v -> onConnectButton());
            }
            updateData();
            updateUI();
        }

        // Runs whether or not initDone is set; enableViews itself still checks initDone.
        if (!list.isEmpty()) {
            enableViews();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        // May run before initDone; the flag is then only recorded and used by the next onResume.
        isVisibleToUser = isFragmentVisible;
        if (isVisibleToUser && initDone) {
            connectButton.setOnClickListener(v -> onConnectButton());
            updateData();
            updateUI();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onPrepareOptionsMenu()");
        }
        // Stored on every prepare for hideMenuItem, showMenuItem and setDefServiceMenuItemTitle.
        this.menu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * No-op when the menu has not been prepared yet or this fragment's menu lacks the item.
     */
    void hideMenuItem(int id) {
        if (this.menu != null) {
            MenuItem item = this.menu.findItem(id);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    void showMenuItem(int id) {
        if (this.menu != null) {
            MenuItem item = this.menu.findItem(id);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    /**
     * Switches the selected service between default and not; the state is read back from the item
     * afterwards, so the menu title offers the opposite action. Without a selection only the list
     * is redrawn.
     */
    void toggleDefault() {
        EtkaServiceDataItem selectedService = getSelectedService();
        if (selectedService != null) {
            if (!selectedService.isDefault()) {
                EtkaServicesModel.INSTANCE.setDefaultService(selectedService);
                Utils.snackShort(getString(R.string.messageDefServiceSet),
                        getActivity().findViewById(android.R.id.content));
            } else {
                EtkaServicesModel.INSTANCE.clearDefaultService();
                Utils.snackShort(getString(R.string.messageDefServiceCleared),
                        getActivity().findViewById(android.R.id.content));
            }
            setDefServiceMenuItemTitle(selectedService.isDefault());
        }
        if (listAdapter != null) {
            updateData();
            listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The title names what the item will do next: a default service gets the clear text, any other
     * service the set text.
     */
    void setDefServiceMenuItemTitle(boolean isDefault) {
        MenuItem item = this.menu.findItem(R.id.action_toggle_default);
        if (item != null) {
            if (isDefault) {
                item.setTitle(getString(R.string.textClearDefService));
            } else {
                item.setTitle(getString(R.string.textSetDefService));
            }
        }

    }

    /**
     * Row adapter over the fragment's list; count, items and ids follow list positions directly,
     * so replacing list and then calling notifyDataSetChanged shows the new contents.
     */
    public class ListAdapter extends BaseAdapter {


        private final LayoutInflater inflater;

        public ListAdapter(LayoutInflater layoutInflater) {
            inflater = layoutInflater;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled row is given; the holder caches the child views in
            // the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rowlayout_services, null);
                holder = new ViewHolder();
                holder.textName = convertView.findViewById(R.id.textViewServiceName);
                holder.textData = convertView.findViewById(R.id.textViewServiceData);
                holder.imageViewDefault = convertView.findViewById(R.id.imageViewDefaultLogo);

                holder.cb = convertView.findViewById(R.id.checkBoxService);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // rows are recycled, so bind the listener to the current position
            holder.cb.setOnClickListener((view) -> onCheck(position, holder.cb.isChecked()));

            EtkaServiceDataItem item = list.get(position);
            holder.textName.setText(item.getName());
            holder.textData.setText(item.getSocketAsString());

            // The default icon takes precedence over the favourite icon; otherwise the image is
            // cleared, because a recycled row may still show an earlier icon.
            if (item.isDefault()) {
                Bitmap defServIcon = BitmapFactory.decodeResource
                        (getResources(), R.drawable.ic_home_black_24dp);

                holder.imageViewDefault.setImageBitmap(defServIcon);
            } else if (item.isFavorite()) {
                Bitmap favServIcon;
                // Picks the heart drawable that matches the host activity's dark or light theme.
                if (((BaseActivity) getActivity()).dataModel.isThemeDark) {
                    favServIcon = BitmapFactory.decodeResource
                            (getResources(), R.drawable.ic_action_heart_dark);
                } else {
                    favServIcon = BitmapFactory.decodeResource
                            (getResources(), R.drawable.ic_action_heart);
                }


                holder.imageViewDefault.setImageBitmap(favServIcon);
            } else {
                holder.imageViewDefault.setImageBitmap(null);
            }
            // The checkbox is reset from the item on every bind, because rows are recycled.
            if (item.isSelected()) {
                holder.cb.setChecked(true);
            } else {
                holder.cb.setChecked(false);
            }
            // Rows mirror the list view's enabled state, so after disableViews they are disabled
            // on the next redraw.
            holder.textData.setEnabled(listView.isEnabled());
            holder.textName.setEnabled(listView.isEnabled());
            holder.cb.setEnabled(listView.isEnabled());
            return convertView;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id changes whenever list changes.
            return position;
        }

        private class ViewHolder {
            TextView textName;
            TextView textData;
            CheckBox cb;
            ImageView imageViewDefault;
        }
    }
}
