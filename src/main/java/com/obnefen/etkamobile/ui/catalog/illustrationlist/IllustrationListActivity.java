/*
 * Shows a grid of illustrations for the current vehicle, loaded from the backend by main group, by
 * search text or by a graphic navigation category. onCreate restores the IllustrationListModel
 * from saved state and shares it with the base class as dataModel. Each onResume reads the
 * launching intent into that model, then either starts an IllustrationListTask or rebuilds the
 * grid from items already held. The task fills the model and builds the grid, and GridViewAdapter
 * reads the same model on every bind. The static wasCreated flag is true between onCreate and
 * onDestroy.
 */
package com.obnefen.etkamobile.ui.catalog.illustrationlist;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.illustrationlist.Illustration;
import com.obnefen.etkamobile.data.model.catalog.illustrationlist.IllustrationListModel;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.IllustrationListRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationListResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

public class IllustrationListActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance of this activity: it is set true in onCreate and
     * false in onDestroy, and reflects whichever instance ran those last.
     */
    public static boolean wasCreated = false;
    /**
     * Kept so cleanUp can cancel a list request that has not finished yet.
     */
    private BaseHttpTask dataTask;

    /**
     * Holds both the filter criteria and the loaded items. onCreate may replace it with the saved
     * copy, and it is assigned to dataModel so the base class works on the same object.
     */
    private IllustrationListModel illustrationListModel = new IllustrationListModel();
    private GridView gridView;
    private GridViewAdapter gridAdapter;

    private class IllustrationListTask extends BaseHttpTask {

        public IllustrationListTask(BaseRequest request) {
            super(request, IllustrationListActivity.this);
        }

        @Override
        protected void additionalPostExecute(BaseResponse result) {
            // Only a SUCCESS response changes the model and builds the grid here; any other result
            // is not handled in this method.
            if (result != null  &&  "SUCCESS".equals(result.getStatus())) {
                // The cast holds because this task is only built in dispatchIllustrationListTask,
                // from an IllustrationListRequest.
                IllustrationListResponse response = (IllustrationListResponse) result;
                illustrationListModel.setItems(response.getIllustrations());
                // A successful but empty list is turned into a no-information error and routed
                // through onError below.
                if (illustrationListModel.getItems().isEmpty()) {
                    errorType = EtkaErrorType.ERROR_NO_INFORMATION;
                    onError();
                } else {
                    createGridView();
                }
                hideLoadingAnimation();
            }
        }

        @Override
        protected void onError() {
            // No-information errors, and any error while showing search results, go to
            // Utils.handleError with its last flag set. Other errors, such as a failed browse by
            // main group, fall back to the base task's handling.
            if (errorType == EtkaErrorType.ERROR_NO_INFORMATION  ||
                    !illustrationListModel.getSearchPattern().isEmpty()) {
                Utils.handleError(IllustrationListActivity.this, errorType, errorMessage, true);
            } else {
                super.onError();
            }
        }
    }


    /**
     * Reads straight from illustrationListModel, so count and items follow whatever the model
     * holds at bind time. createGridView creates a new adapter on each call.
     */
    public class GridViewAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public GridViewAdapter(LayoutInflater inflater) {
            super();
            this.inflater = inflater;
        }

        /**
         * Caches the cell's views plus the item last bound to it. The image callback in getView
         * checks that item to tell whether the cell still shows the same illustration.
         */
        private class ViewHolder {
            TextView textTitle;
            TextView textDesc;
            ImageView image;
            ImageButton buttonInfo;
            Illustration item;
        }

        @Override
        public int getCount() {
            return illustrationListModel.getSize();
        }

        @Override
        public Object getItem(int position) {
            return illustrationListModel.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no own id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View itemView;
            final ViewHolder viewHolder;
            // A new cell is inflated only when no recycled view is given. Otherwise the holder
            // stored in the recycled view's tag is reused, which avoids repeated findViewById
            // calls.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.gridlayout_illustrations, parent, false);
                viewHolder = new ViewHolder();
                convertView = itemView;
                viewHolder.textTitle = convertView.findViewById(R.id.textViewIllustrationTitle);
                viewHolder.textDesc = convertView.findViewById(R.id.textViewIllustrationDesc);
                viewHolder.image = convertView.findViewById(R.id.imageViewGrid);
                viewHolder.buttonInfo = convertView.findViewById(R.id.buttonInfo);
                // Keeps the info button from taking focus, so taps on the rest of the cell still
                // reach the grid's item click listener.
                viewHolder.buttonInfo.setFocusable(false);
                convertView.setTag(viewHolder);
            } else {
                itemView = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Illustration illustrationItem = illustrationListModel.getItem(position);
            viewHolder.textTitle.setText(illustrationItem.getBtref());
            viewHolder.textDesc.setText(illustrationItem.getNameJoined());

            // The image address is the session's base URL followed by the item's image path.
            String imageUrl = SessionModel.INSTANCE.getCompleteBaseUrl() + illustrationItem.getImgUrl();
            // The item's selected flag records that its image was already shown, so only the first
            // load fades in; later rebinds while scrolling appear without animation. A load that
            // ends after the cell was reused for another item is dropped.
            final Illustration item = illustrationItem;
            // Set before the load starts, so a callback arriving after this cell is rebound to
            // another item sees a different item and returns early.
            viewHolder.item = item;
            Utils.loadBitmapAsync(IllustrationListActivity.this,
                                  imageUrl,
                                  image -> {
                                      if (viewHolder.item != item) {
                                          return;
                                      }
                                      Utils.setImageOrPlaceholder(image, viewHolder.image,
                                              IllustrationListActivity.this);
                                      // With animations on, the first load of an item fades the
                                      // cell in over 250 ms and then sets selected. When that item
                                      // is rebound later, selected is already true, so its image
                                      // appears without a fade.
                                      boolean useAnimation = Utils.useAnimations(IllustrationListActivity.this)  &&
                                              !item.isSelected();
                                      if (useAnimation) {
                                          final Animation anim = AnimationUtils.loadAnimation(IllustrationListActivity.this, R.anim.fade_in);
                                          anim.setDuration(250);
                                          itemView.startAnimation(anim);
                                      }
                                      item.setSelected(true);
                                  }
            );

            // The listener is attached again on every bind, so it uses this bind's position. The
            // grid stays disabled while the details dialog is open and is enabled again only by
            // the dialog's cancel listener.
            viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gridView.setEnabled(false);
                    IllustrationDetailsDialogFragment dialog = new IllustrationDetailsDialogFragment();
                    dialog.setIllustrationItem(illustrationListModel.getItem(position));
                    // Passes whatever bitmap the cell's image view holds at click time, which may
                    // be the placeholder if the load has not finished.
                    dialog.setIllustrationImage(Utils.getImageBitmapFrom(viewHolder.image));
                    dialog.setOnCancelListener(() -> gridView.setEnabled(true));
                    dialog.show(getSupportFragmentManager(), "IllustrationDetailsDialog");
                }
            });
            // A long press on the info button only shows a hint. Returning true consumes the
            // press, so no click follows.
            viewHolder.buttonInfo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Utils.snackLong(getString(R.string.textShowDetails),
                            findViewById(android.R.id.content));
                    return true;
                }
            });

            return convertView;
        }
    }


    /**
     * Drawer adapter that enables entries depending on the vehicle and the cart; its positions
     * match the ones handled in selectDrawerItem.
     */
    private class IllustrationDrawerListAdapter extends BaseActivity.DrawerListAdapter {

        public IllustrationDrawerListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean enabled;
            switch (position) {
                // Entry 3 is always disabled in this screen.
                case 3:
                    enabled = false;
                    break;
                case 4:
                    // Functions need an identified vehicle.
                    enabled = dataModel.identifiedVehicle != null;
                    break;
                case 5:
                    // The cart entry is enabled only when the cart holds entries for the
                    // identified vehicle's brand.
                    enabled = ShoppingCartModel.INSTANCE.hasEntriesOfBrand(
                            dataModel.identifiedVehicle.getBrandCode());
                    break;
                default:
                    enabled = true;
            }
            return enabled;
        }
    }


    @Override
    protected void setDrawerAdapter() {
        DrawerListAdapter drawerListAdapter = new IllustrationDrawerListAdapter(getLayoutInflater());
        drawerListView.setAdapter(drawerListAdapter);
    }

    @Override
    protected void selectDrawerItem(int position) {
        // Positions 2 and 3 have no case here: choosing them only checks the entry and closes the
        // drawer.
        drawerListView.setItemChecked(position, true);
        switch (position) {
            case 0:     // Direct access menu
                startDirectAccessActivity();
                break;
            case 1:     // Main navigation menu
                startMainNavigationActivity(dataModel.identifiedVehicle.getVin());
                break;
            case 4:     // Functions menu
                startFunctionsActivity(dataModel.identifiedVehicle);
                break;
            case 5:     // Cart menu
                // Passes this activity's toString as the caller tag, and whether the list came
                // from a search.
                startShoppingCartActivity(this.toString(),
                        !illustrationListModel.getSearchPattern().isEmpty(),
                        dataModel.identifiedVehicle
                );
                break;
            case 6:     // Settings
                startAppPreferencesActivity();
                break;
            }
        drawerLayout.closeDrawer(drawerPane);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the model keeps both the loaded items and the criteria across recreation;
        // onCreate reads it back under the same key.
        outState.putSerializable("illustrationListModel", illustrationListModel);
        super.onSaveInstanceState(outState);
    }


    //--------- Start activity methods

    @Override
    public void startActivity(Intent intent) {
        // Only search intents get the vehicle attached, so a search started from this screen keeps
        // its vehicle; handleIntent reads it back from the "identifiedVehicle" extra.
        if (dataModel.identifiedVehicle != null) {
            // Add the vehicle data as an extra, so that they're available
            // in the next Activity.
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                intent.putExtra("identifiedVehicle", dataModel.identifiedVehicle);
            }
        }
        super.startActivity(intent);
    }


    //--------- Activity lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks are needed: a first launch has no bundle, and a bundle may lack the model.
        if (savedInstanceState != null  &&
                savedInstanceState.getSerializable("illustrationListModel") != null) {
            illustrationListModel = (IllustrationListModel) savedInstanceState.getSerializable("illustrationListModel");
        }
        wasCreated = true;
        // Must come after the restore so the base class points at the restored model and not at
        // the discarded new one.
        dataModel = illustrationListModel;
        dataModel.hasDrawer = true;

        setContentView(R.layout.activity_illustration_list);
        gridView = findViewById(R.id.gridViewIllustration);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        wasCreated = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An empty search pattern means browse mode, which gets the plain menu; a search gets the
        // search variant.
        if (illustrationListModel.getSearchPattern().isEmpty()) {
            getMenuInflater().inflate(R.menu.menu_illustration_list, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_illustratioin_list_search, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isLoggingActive(this)) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
        }
        // Handle clicks on the Cart menu item.
        if (item.getItemId() == R.id.action_cart) {
            // Assumes a vehicle is set, which handleIntent ensures by finishing the activity when
            // none is known.
            String vehicleBrand = dataModel.identifiedVehicle.getBrandCode();
            boolean cartEmpty = !ShoppingCartModel.INSTANCE.hasEntriesOfBrand(vehicleBrand);
            // An empty cart only shows a snackbar; both branches return true so the base class
            // does not handle the cart item again.
            if (cartEmpty) {
                Utils.snackShort(getString(R.string.textCartEmpty),
                        // Display the Snackbar in the activity's main layout
                        findViewById(android.R.id.content)
                );
                return true;
            } else {
                startShoppingCartActivity(this.toString(), false, dataModel.identifiedVehicle);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the intent's criteria are written into the model each time,
        // also after recreation.
        handleIntent(getIntent());
        setFooterLabel();
        dismissProgressDialog();

        // A model restored with items is shown directly without a new request; only an empty model
        // triggers a fetch.
        if (illustrationListModel.isEmpty()) {
            dispatchIllustrationListTask();
        } else {
            createGridView();
        }
    }


    @Override
    protected void updateTitle() {
        // Title order: search mode gives the search label plus the quoted pattern, for example
        // pattern brake gives the label then ': "brake"'. Otherwise the first graphic category
        // name, then the main group name, then the default title. A NullPointerException, for
        // example from a missing action bar, is only logged and leaves the title unchanged.
        try {
            String title;
            if (illustrationListModel.getSearchPattern().isEmpty()) {
                if (!illustrationListModel.getGraphNavCatName().isEmpty()) {
                    title = illustrationListModel.getGraphNavCatName().get(0);
                } else if (!illustrationListModel.getMainGroupName().isEmpty()) {
                    title = illustrationListModel.getMainGroupName();
                } else {
                    title = getString(R.string.titleIllustrationActivity);
                }
            } else {
                title = getString(R.string.action_search)
                        + ": \"" + illustrationListModel.getSearchPattern() + "\"";
            }
            getSupportActionBar().setTitle(title);
        } catch (NullPointerException e) {
            if (Utils.isLoggingActive(this)) {
                Log.e("com.obnefen.etkamobile",
                        CLASS_LOG_TAG + "#updateTitle(): " + e.getMessage());
            }
        }
    }

    protected void setFooterLabel() {
        // Without a vehicle the footer is left untouched.
        if (dataModel.identifiedVehicle == null) {
            return;
        }
        TextView footer = findViewById(R.id.textViewFooter);
        // Builds "VIN  /  model  /  year  /  " and then one criterion: the quoted search pattern,
        // else the main group type number, else first category name " / " category type, else "-".
        // The search check comes first here, while the request checks main group first.
        StringBuilder label = new StringBuilder(
                dataModel.identifiedVehicle.getVin()
                        + "  /  "
                        + dataModel.identifiedVehicle.getModel()
                        + "  /  "
                        + dataModel.identifiedVehicle.getYear()
                        + "  /  ");
        if (!illustrationListModel.getSearchPattern().isEmpty()) {
            label.append("\"").append(illustrationListModel.getSearchPattern()).append("\"");
        } else if (illustrationListModel.getSelectedMainGroupType() >= 0) {
            label.append(illustrationListModel.getSelectedMainGroupType());
        } else if (!illustrationListModel.getGraphNavCatName().isEmpty()) {
            label.append(illustrationListModel.getGraphNavCatName().get(0));
            label.append(" / ").append(illustrationListModel.getGraphNavCatType());
        } else {
            label.append("-");
        }
        footer.setText(label.toString());
    }

    private void handleIntent(Intent intent) {
        // A search takes its vehicle from the APP_DATA bundle. Otherwise main group extras, or
        // failing those graphic category extras, fill the criteria. Only the first matching kind
        // is read.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            illustrationListModel.setSearchPattern(intent.getStringExtra(SearchManager.QUERY));
            // First checks if a Vehicle was used to make current search.
            Bundle bundleExtra = intent.getBundleExtra(SearchManager.APP_DATA);
            if (bundleExtra != null) {
                dataModel.identifiedVehicle = (Vehicle) bundleExtra.getSerializable("identifiedVehicle");
            }
        } else if (intent.hasExtra("mainGroupType")) {
            illustrationListModel.setSelectedMainGroupType(getIntent().getExtras().getInt("mainGroupType"));
            illustrationListModel.setMainGroupName(getIntent().getExtras().getString("mainGroupName"));
        } else if (intent.hasExtra("graphNavCatName")) {
            illustrationListModel.setGraphNavCatName(intent.getExtras().getStringArrayList("graphNavCatName"));
            illustrationListModel.setGraphNavCatType(intent.getExtras().getString("graphNavCatType"));
            illustrationListModel.setGraphNavCatDesc(intent.getExtras().getString("graphNavCatDesc"));
        }
        // Now checks if Activity was launched with a Vehicle.
        if (intent.hasExtra("identifiedVehicle")) {
            dataModel.identifiedVehicle = (Vehicle) intent.getSerializableExtra("identifiedVehicle");
        } else if (dataModel.identifiedVehicle == null) {
            finish();
        }
        updateTitle();
    }


    @Override
    protected void cleanUp() {
        // Cancels, with interruption, a list request still pending or running; a finished task is
        // left alone.
        if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
            dataTask.cancel(true);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean canShowMenu = super.onPrepareOptionsMenu(menu);
        // The cart item is refreshed only when the screen has a drawer and it is closed. This
        // dereferences the vehicle, so a vehicle must already be known.
        if (dataModel.hasDrawer  &&  !drawerLayout.isDrawerOpen(drawerPane)) {
            setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
        }
        return canShowMenu;
    }


    //------- Task dispatching methods --------

    /** This method builds the request for the illustration list
     * and dispatches a new {@code IllustrationListTask} on the serial executor.
     */
    private void dispatchIllustrationListTask() {
        // The loading animation is shown first. It is hidden by the task on success, or below when
        // no criteria are set.
        showLoadingAnimation();
        String apiDomain = SessionModel.INSTANCE.getCompleteApiUrl();
        String apiMethod = getString(R.string.illustration_list_url);
        IllustrationListRequest request = new IllustrationListRequest(
                apiDomain + apiMethod,
                SessionModel.INSTANCE.getCurrentJsonWebToken(),
                SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(),
                Utils.getUniqueDeviceId(this)
        );
        // Vehicle fields are added only when a vehicle is known; model id and epis are sent as
        // strings.
        if (dataModel.identifiedVehicle != null) {
            request.setVin(dataModel.identifiedVehicle.getVin());
            request.setMarket(dataModel.identifiedVehicle.getMarket());
            request.setModelId(String.valueOf(dataModel.identifiedVehicle.getModelId()));
            request.setEpis(String.valueOf(dataModel.identifiedVehicle.getEpis()));
        }
        // Determine if search is based on main group...
        if (illustrationListModel.getSelectedMainGroupType() >= 0) {
            request.setMainGroup(illustrationListModel.getSelectedMainGroupType());
        // ...or on a search pattern...
        } else if (!illustrationListModel.getSearchPattern().isEmpty()) {
            request.setSearchText(illustrationListModel.getSearchPattern());
        // ...or on a graphic navigation category.
        } else if (!illustrationListModel.getGraphNavCatType().isEmpty()) {
            request.setCategory(illustrationListModel.getGraphNavCatType());
        } else {
            // Warns that no required info is available, then ends this Activity.
            hideLoadingAnimation();
            // Without any criterion the activity ends with RESULT_CANCELED and an errorMessage
            // extra for the caller, and no request is sent.
            Intent res = new Intent();
            res.putExtra("errorMessage", getString(R.string.messageErrorNoInfo));
            setResult(RESULT_CANCELED, res);
            finish();
            return;
        }
        dataTask = new IllustrationListTask(request);
        // The serial executor runs this task one at a time with other tasks on that executor.
        dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }



    //------- Auxiliary methods -----------

    private void createGridView() {
        // Called on each resume that finds items and after each successful load, so the adapter
        // and listeners are replaced every time.
        gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        gridAdapter = new GridViewAdapter(getLayoutInflater());
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Items with a null reference cannot be opened. Others open the illustration screen
            // with the position, the pattern, the vehicle and the whole list, so that screen knows
            // where this item sits in the list.
            if (illustrationListModel.getItem(position).getBtref() != null) {
                startIllustrationActivity(
                        // clicked item position...
                        position,
                        // ...the search pattern that generated the list (if applies)...
                        illustrationListModel.getSearchPattern(),
                        // ...the Vehicle object...
                        dataModel.identifiedVehicle,
                        // ...and the illustration list.
                        illustrationListModel.getItems()
                );
            }
        });

        // A long press on an openable item triggers the info button's click, which opens the
        // details dialog. Returning false leaves the event unconsumed.
        gridView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (illustrationListModel.getItem(position).getBtref() != null) {
                View buttonInfo = view.findViewById(R.id.buttonInfo);
                if (buttonInfo != null) buttonInfo.performClick();
            }
            return false;
        });
    }

}
