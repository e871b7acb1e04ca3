package com.obnefen.etkamobile.ui.settings.socketservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServiceDataItem;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.util.Utils;

/**
 * Lists the favorite services stored in the model. A selected favorite can be connected, set or
 * cleared as default, edited or removed.
 */
public class EtkaServicesFavoritesFragment extends EtkaServicesBaseFragment
        implements EtkaServiceDetailsDialogFragment.UpdateServiceDetailsListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    protected void initViews() {
        super.initViews();
        listView = getView().findViewById(R.id.listViewFavorites);
        listAdapter = new ListAdapter(getActivity().getLayoutInflater());
        listView.setAdapter(listAdapter);
        initDone = true;
    }

    /**
     * The list holds the model's own items, so selection and edits apply to the model.
     */
    void updateData() {
        this.list = EtkaServicesModel.INSTANCE.getFavsList();
        super.updateData();
    }

    @Override
    void onCheck(int position, boolean checked) {
        super.onCheck(position, checked);
        if (checked && menu != null) {
            setDefServiceMenuItemTitle(list.get(position).isDefault());
        }
    }

    /**
     * The details dialog edits the item in place; the favorites and the default are stored here.
     */
    @Override
    public void updateServiceDetails() {
        for (EtkaServiceDataItem item : list) {
            if (item.isDefault()) {
                EtkaServicesModel.INSTANCE.setDefaultService(item);
            }
        }
        EtkaServicesModel.INSTANCE.storeFavoritesToPrefs();
        updateData();
    }

    private void editService(EtkaServiceDataItem service) {
        EtkaServiceDetailsDialogFragment dialog = new EtkaServiceDetailsDialogFragment();
        Bundle args = new Bundle();
        // The dialog takes an index of the model, not of list.
        args.putInt("etkaServiceIndex", EtkaServicesModel.INSTANCE.getItemIndex(service));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "serviceDetails");
    }

    /**
     * The default is always restored as a favorite, so removing it also clears the default.
     */
    private void removeFromFavorites(EtkaServiceDataItem service) {
        if (service.isDefault()) {
            EtkaServicesModel.INSTANCE.clearDefaultService();
        }
        EtkaServicesModel.INSTANCE.clearFavorite(service);
        clearSelection();
        updateData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_favorites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.action_toggle_default && id != R.id.action_edit_service
                && id != R.id.action_remove_from_favs) {
            return super.onOptionsItemSelected(item);
        }
        EtkaServiceDataItem selectedService = getSelectedService();
        if (selectedService == null) {
            Utils.snackShort(getString(R.string.messageSelectService),
                    getActivity().findViewById(android.R.id.content));
        } else if (id == R.id.action_toggle_default) {
            toggleDefault();
        } else if (id == R.id.action_edit_service) {
            editService(selectedService);
        } else {
            removeFromFavorites(selectedService);
        }
        return true;
    }
}
