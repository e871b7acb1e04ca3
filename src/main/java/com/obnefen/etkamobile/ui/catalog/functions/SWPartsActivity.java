/*
 * Shows the service and wear parts of one vehicle category, which are fetched from the web API,
 * and lets the user send single parts to the shopping cart. onCreate fills swPartsModel from the
 * saved state or from the intent extras. onResume then either dispatches SWPartsTask when the
 * model is empty or rebuilds the list from the stored items. A row's add button disables the list
 * and dispatches CartReadyTask for that row's position, and its answer either adds the part with
 * quantity 1 or opens the part details. dataTask holds the latest request, which onPause cancels,
 * and onSaveInstanceState stores the model under "swPartsModel" for onCreate to restore.
 */
package com.obnefen.etkamobile.ui.catalog.functions;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.functions.SWPartsModel;
import com.obnefen.etkamobile.data.model.catalog.functions.ServiceWearPart;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.CartReadyRequest;
import com.obnefen.etkamobile.data.model.web.CartReadyResponse;
import com.obnefen.etkamobile.data.model.web.SWPartsRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.cart.ItemNumberSelectDialogFragment;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;

/**
 * Also receives quantity changes from ItemNumberSelectDialogFragment through UpdateNumberListener;
 * only the two-argument updateNumber writes them into the model.
 */
public class SWPartsActivity extends BaseActivity implements ItemNumberSelectDialogFragment.UpdateNumberListener {

    /**
     * Null until showPartsList first runs, which is why updateAdapter checks it; each
     * showPartsList call replaces it with a fresh adapter.
     */
    private PartsListAdapter partsArrayAdapter;
    /**
     * Created in the constructor so onCreate can point dataModel at it before any saved state
     * replaces the object.
     */
    private SWPartsModel swPartsModel;
    private ListView listView;
    /**
     * Only the most recently dispatched task is kept, because each dispatch overwrites this field,
     * so onPause can cancel only that one.
     */
    private BaseHttpTask dataTask;

    public SWPartsActivity() {
        swPartsModel = new SWPartsModel();
    }

    @Override
    protected void selectDrawerItem(int position) {
        // Drawer indices 0 to 6 follow the same order that SWPartsDrawerListAdapter.isEnabled
        // gates; for example, index 5 opens the cart and passes this activity's toString as the
        // caller.
        drawerListView.setItemChecked(position, true);
        switch (position) {
            case 0:
                startDirectAccessActivity();
                break;
            case 1:
                startMainNavigationActivityRestored();
                break;
            case 2:
                startIllustrationListActivityRestored();
                break;
            case 3:
                startIllustrationActivityRestored();
                break;
            case 4:
                startFunctionsActivity(dataModel.identifiedVehicle);
                break;
            case 5:
                startShoppingCartActivity(SWPartsActivity.this.toString(), false, dataModel.identifiedVehicle);
                break;
            case 6:
                startAppPreferencesActivity();
                break;
        }
        drawerLayout.closeDrawer(drawerPane);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataModel = swPartsModel;
        dataModel.hasDrawer = true;
        setContentView(R.layout.activity_swparts);
        //get data
        if (savedInstanceState != null) {
            // The restored model brings its fetched items back, so onResume shows them without
            // sending a new request.
            swPartsModel = (SWPartsModel) (savedInstanceState.getSerializable("swPartsModel"));
            dataModel = swPartsModel;
        } else {
            // categoryName is not required, so a missing extra leaves it null and setTitle
            // receives null.
            if (!getIntent().hasExtra("categoryType") || !getIntent().hasExtra("categoryTabId")
                    || !getIntent().hasExtra("identifiedVehicle")) {
                finish();
            } else {
                swPartsModel.identifiedVehicle = (Vehicle) getIntent().getSerializableExtra("identifiedVehicle");
                swPartsModel.categoryName = getIntent().getStringExtra("categoryName");
                swPartsModel.categoryType = getIntent().getStringExtra("categoryType");
                swPartsModel.categoryTabId = getIntent().getStringExtra("categoryTabId");
            }
        }
        //prepare and fill ListView
        listView = findViewById(R.id.listViewSWParts);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping a row opens the details of that row's part; the add button inside the row is
        // handled separately by the adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> showPartDetails((Position) partsArrayAdapter.getItem(position)));
        setTitle(swPartsModel.categoryName);
    }

    @Override
    protected void updateTitle() {
        //nothing to do
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a first visit the items are fetched; otherwise the stored items are shown at once,
        // for example after returning from the part details.
        if (swPartsModel.isEmpty()) {
            dispatchSWPartsTask();
        } else {
            showPartsList();
        }
    }

    @Override
    public void onPause() {
        // Only an unfinished task is cancelled, and passing true lets a request that is already
        // running be interrupted.
        if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
            dataTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void cleanUp() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fitting_parts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // The cart icon is refreshed only while the drawer is closed; the brand code selects which
        // cart entries count for this vehicle.
        if (!drawerLayout.isDrawerOpen(drawerPane)) {
            setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isLoggingActive(this)) {
            Log.i("com.obnefen.etkamobile", (CLASS_LOG_TAG + "#onOptionsItemSelected()"));
        }
        int id = item.getItemId();
        if (id == R.id.action_cart) {
            // The cart opens only when it holds entries of this vehicle's brand; otherwise a short
            // snackbar reports that it is empty.
            if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode())) {
                Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
            } else {
                startShoppingCartActivity(this.toString(), false, dataModel.identifiedVehicle);
            }
        }
        // Every item, including the cart item, is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void showPartDetails(Position swPartsPartItem) {
        startPartDetailsActivity(swPartsPartItem, dataModel.identifiedVehicle, "");
    }

    private void showPartsList() {
        // The adapter gets its own copy of the model's items, so later setItems calls on the model
        // do not change rows already shown until this method runs again.
        this.partsArrayAdapter = new PartsListAdapter(getLayoutInflater());
        this.partsArrayAdapter.setList(new ArrayList<>(swPartsModel.getItems()));
        this.partsArrayAdapter.notifyDataSetChanged();
        // Re-enables the list in case a cart request left it disabled; getView reads this flag to
        // decide whether add buttons are shown.
        listView.setEnabled(true);
        listView.setAdapter(partsArrayAdapter);
    }

    /**
     * Redraws the visible rows so that changes to the list's enabled state or to quantities become
     * visible.
     */
    public void updateAdapter() {
        if (this.partsArrayAdapter != null) {
            this.partsArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds every item with its chosen quantity, shows a snackbar for each successful add and,
     * after the loop, a long message before finishing the activity.
     */
    private void addToCart() {
        long cartItemId;
        ServiceWearPart swPart;
        for (int i = 0; i < swPartsModel.getItems().size(); ++i) {
            swPart = swPartsModel.getItems().get(i);
            cartItemId = ShoppingCartModel.INSTANCE.addPartToCart(new ShoppingCartEntry(swPart, dataModel.identifiedVehicle.getVin(), swPart.getChosenQuantity(), ""), dataModel.identifiedVehicle);
            // A positive cart id means the entry was stored; otherwise vehicles with no remaining
            // entries are cleared from the cart model.
            if (cartItemId > 0) {
                Utils.snackShort(getString(R.string.messageAddedToCart) + ": " + swPart.getTitle().trim() + ". ", findViewById(android.R.id.content));
            } else {
                ShoppingCartModel.INSTANCE.clearUnusedVehicles();
            }
            this.updateAdapter();
            invalidateOptionsMenu();
        }
        Utils.snackLongAndFinish(getString(R.string.messageAddedToCart) + ".", this);
    }

    @Override
    public void updateNumber(int newNumber, int itemPosition, int maxNumber) {
    }

    @Override
    public void updateNumber(int position, int quantity) {
        // Stores the quantity on the item at that position; these chosen quantities are what the
        // batch addToCart() sends.
        swPartsModel.getItem(position).setChosenQuantity(quantity);
        this.updateAdapter();
    }

    @Override
    protected void setDrawerAdapter() {
        // Uses the subclass so that drawer entries are enabled according to the current state.
        drawerListView.setAdapter(new SWPartsDrawerListAdapter(getLayoutInflater()));
    }

    /**
     * Builds the rows of the parts list from the copy of the items handed over by setList, which
     * must be called before the adapter is attached, as showPartsList does.
     */
    public class PartsListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private ArrayList<ServiceWearPart> partsList;

        public PartsListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are inflated once and their child views are cached in a ViewHolder kept in
            // the tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rowlayout_swparts_list, parent, false);
                holder = new ViewHolder();
                holder.textViewPos = convertView.findViewById(R.id.textViewPosNr);
                holder.textViewPartNumber = convertView.findViewById(R.id.textViewPNumber);
                holder.textViewDescription = convertView.findViewById(R.id.textViewPTitle);
                holder.textViewPrice = convertView.findViewById(R.id.textViewPartPrice);
                holder.buttonAdd = convertView.findViewById(R.id.buttonAddToCart);
                // An unfocusable button keeps the row itself clickable, so the list's item click
                // listener still fires.
                holder.buttonAdd.setFocusable(false);
                holder.loadingLayout = convertView.findViewById(R.id.loadingLayoutAddToCart);
                holder.textViewPartIllustration = convertView.findViewById(R.id.textViewPartIllustration);
                holder.partImage = convertView.findViewById(R.id.imageViewImagePartIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (partsList.size() >= position) {
                ServiceWearPart part = partsList.get(position);

                if (holder.textViewPos != null) {
                    holder.textViewPos.setText(getString(R.string.textPosition) + ": " + part.getIllustrationPosition());
                }
                if (holder.textViewDescription != null) {
                    holder.textViewDescription.setText(part.getNameJoined());
                }
                if (holder.textViewPartNumber != null) {
                    // The formatted number is preferred over the raw part number; a blank prefix
                    // yields only a tab before the number, for example "\t123", otherwise
                    // "prefix\t123".
                    String prefix = part.getPrefix().trim(),
                            pnr = part.getFormattedPartnumber();
                    if (pnr == null || pnr.isEmpty()) {
                        pnr = part.getPartNumber();
                    }
                    if (prefix.isEmpty()) {
                        holder.textViewPartNumber.setText("\t" + pnr);
                    } else {
                        holder.textViewPartNumber.setText(prefix + "\t" + pnr);
                    }
                }
                if (holder.textViewPrice != null) {
                    holder.textViewPrice.setText(part.getPrice() + " " + part.getCurrency());
                } else {
                    holder.textViewPrice.setText(getString(R.string.textNoValidValue));
                }
                if (holder.textViewPartIllustration != null) {
                    holder.textViewPartIllustration.setText(part.getIllustrationReference());
                }
                if (holder.partImage != null) {
                    // An address containing "http" is used as it is; any other value is treated as
                    // relative and appended to the session's base URL.
                    String imageUrl = part.getImageUrl().contains("http") ? part.getImageUrl() :
                            SessionModel.INSTANCE.getCompleteBaseUrl() + part.getImageUrl();

                    // The row keeps the address of the image it waits for, so a late image of a part
                    // that the recycled row no longer shows is dropped.
                    holder.partImage.setTag(imageUrl);
                    Utils.loadBitmapAsync(SWPartsActivity.this, imageUrl, retrievedBitmap -> {
                        if (imageUrl.equals(holder.partImage.getTag())) {
                            Utils.setImageOrPlaceholder(retrievedBitmap, holder.partImage, SWPartsActivity.this);
                        }
                    });
                }
                // The add button is shown and enabled only for orderable parts while the list is
                // enabled; it is tinted red when the part has a supersession and gray otherwise.
                if (part.isOrderable()) {
                    if (listView.isEnabled()) {
                        holder.buttonAdd.setEnabled(true);
                        if (part.hasSupersession()) {
                            holder.buttonAdd.setBackgroundTintList(ColorStateList.valueOf(getResources().
                                    getColor(R.color.etkatheme_color_warning_red)));
                        } else {
                            holder.buttonAdd.setBackgroundTintList(ColorStateList.valueOf(getResources().
                                    getColor(R.color.etkatheme_color_etka_8_dark_gray)));
                        }
                        holder.buttonAdd.setOnClickListener(v -> {
                            // Hides this button, shows its spinner and disables the list before
                            // redrawing, so every other row hides its button until the cart
                            // request for this position answers.
                            holder.enableButton(false);
                            holder.loadingLayout.setVisibility(View.VISIBLE);
                            listView.setEnabled(false);
                            updateAdapter();
                            dispatchCartReadyTask(position);
                        });
                        // A long press shows what the button does instead of adding the part.
                        holder.buttonAdd.setOnLongClickListener(v -> {
                            Utils.snackLong(getString(R.string.textAddToCart), findViewById(android.R.id.content));
                            return true;
                        });
                        // Resets the button and hides the spinner that a recycled row may still
                        // show from an earlier click.
                        holder.enableButton(true);
                        holder.loadingLayout.setVisibility(View.INVISIBLE);
                    } else {
                        // While a cart request is running, every row hides its add button.
                        holder.enableButton(false);
                    }
                } else {
                    holder.enableButton(false);
                }
                if (holder.buttonIllustration != null) {
                    holder.buttonIllustration.setOnLongClickListener(v -> {
                        Utils.snackLong(getString(R.string.titleIllustrationActivity), findViewById(android.R.id.content));
                        return true;
                    });
                    holder.buttonIllustration.show();
                }
            }
            return convertView;
        }

        /**
         * The count comes from the list given to setList.
         */
        public int getCount() {
            return partsList.size();
        }

        public Object getItem(int position) {
            return partsList.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        public void setList(ArrayList<ServiceWearPart> parts) {
            partsList = parts;
        }

        /**
         * Caches the child views of one row so getView does not search for them again on each
         * bind.
         */
        private class ViewHolder {
            TextView textViewPos;
            TextView textViewPartNumber;
            TextView textViewPrice;
            TextView textViewDescription;
            TextView textViewPartIllustration;
            Button buttonAdd;
            FloatingActionButton buttonIllustration;
            RelativeLayout loadingLayout;
            ImageView partImage;

            /**
             * Uses INVISIBLE rather than GONE so the row keeps the button's space and its layout
             * does not shift.
             */
            private void enableButton(boolean enable) {
                buttonAdd.setEnabled(enable);
                if (enable) {
                    buttonAdd.setVisibility(View.VISIBLE);
                } else {
                    buttonAdd.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void dispatchSWPartsTask() {
        // Sends the request only when a vehicle is known; the type is set only when it is not
        // blank, and the tab id is always sent.
        showLoadingAnimation();
        String targetUrl = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.sw_parts_url);
        SWPartsRequest request = new SWPartsRequest(targetUrl,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(this));

        if (dataModel.identifiedVehicle != null) {
            request.setVin(dataModel.identifiedVehicle.getVin());
            request.setMarket(dataModel.identifiedVehicle.getMarket());
            request.setModelId(String.valueOf(dataModel.identifiedVehicle.getModelId()));
            request.setEpis(String.valueOf(dataModel.identifiedVehicle.getEpis()));
            if (!swPartsModel.categoryType.trim().isEmpty()) {
                request.setType(swPartsModel.categoryType);
            }
            request.setTabId(swPartsModel.categoryTabId);
            dataTask = new SWPartsTask(request);
            // The serial executor runs this request after any earlier task queued on it, one at a
            // time.
            dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole model, including the fetched items, so onCreate can restore it without
        // fetching again.
        outState.putSerializable("swPartsModel", swPartsModel);
        super.onSaveInstanceState(outState);
    }

    /**
     * The position index travels inside the request so that CartReadyTask can find the item again
     * when the answer arrives.
     */
    private void dispatchCartReadyTask(int i) {
        showLoadingAnimation();

        String targetUrl = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.cart_ready_url);
        CartReadyRequest request = new CartReadyRequest(targetUrl,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(this), i);

        if (swPartsModel.identifiedVehicle != null) {
            request.setVin(swPartsModel.identifiedVehicle.getVin());
            request.setMarket(swPartsModel.identifiedVehicle.getMarket());
            request.setModelId(String.valueOf(swPartsModel.identifiedVehicle.getModelId()));
            request.setEpis(String.valueOf(swPartsModel.identifiedVehicle.getEpis()));
            // The item's part number and illustration reference tell the server which part is
            // being checked.
            request.setTnr(swPartsModel.getItem(i).getPartNumber());
            request.setIllustration(swPartsModel.getItem(i).getIllustrationReference());
            dataTask = new CartReadyTask(request);
            dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * On a SUCCESS response with at least one position, replaces the model's items and rebuilds
     * the list; otherwise the current list stays. The loading animation is hidden in every case.
     */
    private class SWPartsTask extends BaseHttpTask {

        public SWPartsTask(BaseRequest request) {
            super(request, SWPartsActivity.this);
        }

        @Override
        protected void additionalPostExecute(final BaseResponse response) {
            if (response != null && "SUCCESS".equals(response.getStatus())) {
                SWPartsResponse swResponse = (SWPartsResponse) response;
                if (!swResponse.getPositions().isEmpty()) {
                    swPartsModel.setItems(swResponse.getPositions());
                    showPartsList();
                }
            }
            hideLoadingAnimation();
        }
    }

    private class CartReadyTask extends BaseHttpTask {

        /**
         * Stays -1 unless the request is a CartReadyRequest, in which case it takes the index from
         * the request.
         */
        private int positionIndex = -1;

        public CartReadyTask(BaseRequest request) {
            super(request, SWPartsActivity.this);
            if (request instanceof CartReadyRequest) {
                positionIndex = ((CartReadyRequest) request).getIndex();
            }
        }

        @Override
        protected void additionalPostExecute(final BaseResponse response) {
            // A SUCCESS answer that reports the cart as ready adds the part, while a SUCCESS
            // answer that reports it as not ready opens the part details instead; any other answer
            // still adds the part.
            Position item = swPartsModel.getItem(positionIndex);
            if (response != null && "SUCCESS".equals(response.getStatus())) {
                if (((CartReadyResponse) response).isCartReady()) {
                    addToCart(item);
                } else {
                    showPartDetails(item);
                }
            } else {
                // no valid answer: add the part anyway
                addToCart(item);
            }
            // Re-enabling the list and then redrawing brings the add buttons of all orderable rows
            // back.
            listView.setEnabled(true);
            updateAdapter();
            invalidateOptionsMenu();
            hideLoadingAnimation();
        }
    }

    /**
     * Sets the vehicle's brand code on the part before the cart entry is built with quantity 1;
     * the method is synchronized on the activity.
     */
    private synchronized void addToCart(Position position) {
        position.setBrandCode(dataModel.identifiedVehicle.getBrandCode());
        long cartItemId = ShoppingCartModel.INSTANCE.addPartToCart(new ShoppingCartEntry(position,
                        dataModel.identifiedVehicle.getVin(), 1, ""),
                dataModel.identifiedVehicle);
        // A positive id means the entry was stored and a snackbar names the part; otherwise
        // vehicles with no entries are cleared from the cart model.
        if (cartItemId > 0) {
            Utils.snackShort(getString(R.string.messageAddedToCart) + ": " + position.getTitle().trim() + ". ", findViewById(android.R.id.content));
        } else {
            ShoppingCartModel.INSTANCE.clearUnusedVehicles();
        }
        this.updateAdapter();
        invalidateOptionsMenu();
    }

    /**
     * Drawer adapter that enables each entry according to the current state of the app.
     */
    private class SWPartsDrawerListAdapter extends DrawerListAdapter {

        private SWPartsDrawerListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public boolean isEnabled(int position) {
            switch (position) {
                //DirectAccess, MainNavigation, IllustrationList, Illustration, Functions, Cart, Prefs
                case 0:
                    return true;
                case 1:
                    return true;
                case 2:
                    // Entries 2 and 3 are enabled only when the matching activity has set its
                    // static wasCreated flag; entry 5 needs a vehicle and cart entries of its
                    // brand.
                    return IllustrationListActivity.wasCreated;
                case 3:
                    return IllustrationPagerActivity.wasCreated;
                case 4:
                    return dataModel.identifiedVehicle != null;
                case 5:
                    return dataModel.identifiedVehicle != null && ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode());
                case 6:
                    return true;
            }
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each entry, so entries can be
            // greyed out.
            return false;
        }
    }
}
