/*
 * Shows one catalog part for the identified vehicle and loads live data about it: stock and price
 * through a socket request, and depot state, supersession, fitting parts and community pictures
 * through HTTP. loadData queues work on AsyncTask's serial executor in this order: the stock
 * puller and depot lookup for the original part, then the picture query. The depot result starts
 * the supersession lookup. The supersession result may queue a depot lookup and a stock pull for
 * the first successor part, and it always queues the fitting-parts lookup. Each task sets a
 * volatile running flag, and hideLoadingAnimation finishes the UI only once all five flags are
 * clear. Supersession and picture pages live in a ViewPager whose pages are mirrored by a TabHost
 * with empty tab content, and loaded models are kept in the saved-instance bundle so a recreated
 * activity shows them again instead of reloading.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.PartDetailsModel;
import com.obnefen.etkamobile.data.model.catalog.SupersessionModel;
import com.obnefen.etkamobile.data.model.catalog.community.CommunityPicture;
import com.obnefen.etkamobile.data.model.catalog.community.PictureCategory;
import com.obnefen.etkamobile.data.model.catalog.community.PicturesListModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.fittingparts.FittingPartsModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.CommunityFilesRequest;
import com.obnefen.etkamobile.data.model.web.CommunityFilesResponse;
import com.obnefen.etkamobile.data.model.web.CommunityUploadRequest;
import com.obnefen.etkamobile.data.model.web.DepotRequest;
import com.obnefen.etkamobile.data.model.web.DepotResponse;
import com.obnefen.etkamobile.data.model.web.FittingPartsRequest;
import com.obnefen.etkamobile.data.model.web.FittingPartsResponse;
import com.obnefen.etkamobile.data.model.web.SupersessionRequest;
import com.obnefen.etkamobile.data.model.web.SupersessionResponse;
import com.obnefen.etkamobile.data.socketservice.BaseSocketDataPuller;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.cart.ShoppingCartActivity;
import com.obnefen.etkamobile.util.EtkaProgressBarDialog;
import com.obnefen.etkamobile.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the listener for its own tab host and pager, for picture taps and add-picture clicks
 * from the pictures fragment, and for add-to-cart clicks from the part fragments.
 */
public class PartDetailsActivity extends BaseActivity
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, CommunityPicturesCategoryFragment.OnPictureInteractionListener, PartInfoFragment.OnAddToCartListener, CommunityPicsFragment.AddPictureClickListener {
    public static final int LINEAR_SUPERSESSION_POS = 0;
    /**
     * Object's default toString of this instance, used as the log prefix and also passed to
     * startShoppingCartActivity.
     */
    private final String CLASS_LOG_TAG = toString();
    /**
     * onCreate assigns this to BaseActivity's dataModel, so both fields refer to the same object:
     * the original part, the vehicle and the flags describing how the activity was opened.
     */
    private PartDetailsModel partDetailsModel = new PartDetailsModel();
    /**
     * Null until a supersession response with interpretation text arrives, and reset by
     * refreshData; item 0 is the successor part whose stock and depot state get loaded.
     */
    private SupersessionModel supersessionModel = null;
    private FittingPartsModel fittingPartsModel = null;
    private TabHost tabHost;
    /**
     * Read only from the saved bundle; onResume selects this tab when it restores instead of
     * reloading.
     */
    private int selectedTabIndex;
    /**
     * Set by initialiseTabHost and cleared by refreshData, so the next supersession or picture
     * page sets the tab host up again.
     */
    private boolean tabHostInitDone;
    /**
     * Shared by reference with PagerAdapter. Entry i is the page for tab i, because both setup
     * methods add a tab and then its fragment in the same step; refreshData empties it.
     */
    List<Fragment> pagerFragments = new ArrayList<>();
    private PagerAdapter pagerAdapter;
    /**
     * Cleared by refreshData together with viewPager, so the next page addition builds a fresh
     * adapter and pager binding.
     */
    private boolean viewPagerInitDone;
    private ViewPager viewPager;
    private TextView supersessionInfoText;
    /**
     * Non-null only while a supersession page exists; hideLoadingAnimation and the stock puller
     * touch it only when set.
     */
    private PartInfoFragment supersessionFragment = null;
    private PartInfoFragment originalPartFragment;

    public StockStatePuller stockStatePuller;
    public BaseHttpTask supersessionTask;
    public BaseHttpTask depotTask;
    private FittingPartsTask fittingPartsTask;
    private CommunityPicturesTask communityPicturesTask;
    private UploadTask uploadTask;
    private EtkaProgressBarDialog progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    private CommunityPicsFragment communityPicsFrag;
    /**
     * Keyed by the three picture categories. It is null before the picture query returns and after
     * refreshData, and empty when the query returned no files; only a non-empty map adds the
     * pictures tab.
     */
    private Map<PictureCategory, PicturesListModel> pictureModelMap;
    /**
     * Filled from the picture query response; while it is null or empty, every add-picture control
     * stays hidden.
     */
    private String uploadUrl = "";
    private Button buttonAddPic;
    /**
     * FileProvider URI the camera writes to; it is kept in the bundle so a REQUEST_TAKE_PHOTO
     * result can still be uploaded after the activity was recreated.
     */
    private Uri lastTakenPhotoUri;
    /**
     * Kept apart from the five loading flags that allTasksFinished checks, so an upload does not
     * hold back the loading UI.
     */
    private boolean uploadTaskRunning;
    /**
     * Written from task callbacks and read by allTasksFinished; all five must be false before
     * hideLoadingAnimation finishes the UI.
     */
    private volatile boolean stockStatePullerRunning;
    private volatile boolean supersessionTaskRunning;
    private volatile boolean depotTaskRunning;
    private volatile boolean fittingPartsTaskRunning;
    private volatile boolean communityPicturesTaskRunning;
    private int progress = 0;

    /**
     * Called lazily when the first page is added, and again after refreshData has set viewPager to
     * null; the adapter reads pagerFragments directly.
     */
    private void initializeViewPager() {
        pagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), pagerFragments);
        viewPager = findViewById(R.id.viewpagerPartDetails);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPagerInitDone = true;
    }

    /**
     * setup() has to run before the first addTab on a TabHost obtained through findViewById; the
     * change listener keeps the pager in step with the tabs.
     */
    private void initialiseTabHost() {
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);
        tabHostInitDone = true;
    }

      private void addTab(String tabName) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabName);
        tabSpec.setIndicator(tabName);
        // Every tab gets a blank view from TabFactory, because the visible page content is shown
        // by the ViewPager.
        tabSpec.setContent(new TabFactory(this));
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        // viewPager is null before the first page exists and while refreshData runs clearAllTabs,
        // so tab changes then only move the tab strip.
        if (viewPager != null) {
            int pos = tabHost.getCurrentTab();
            viewPager.setCurrentItem(pos);
            // Calls the page fragment's onResume directly each time its tab becomes current.
            pagerAdapter.getItem(pos).onResume();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any change of scroll state, such as the start of a swipe, hides the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors onTabChanged in the other direction: swiping to a page selects the tab with the
        // same index.
        tabHost.setCurrentTab(position);
    }

    /**
     * Works on the activity's list without copying it, so every change to pagerFragments must be
     * followed by notifyDataSetChanged.
     */
    static public class PagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

      /**
       * Content factory for tabs that serve only as labels: it returns a blank zero-size view for
       * any tag.
       */
      static public class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }



    @Override
    protected void updateTitle() {
        setTitle(partDetailsModel.getOriginalPart().getTitle());
    }

    @Override
    protected void setDrawerAdapter() {
        // The parts drawer adapter disables entries that make no sense for the current origin or
        // vehicle.
        drawerListView.setAdapter(new PartsDrawerListAdapter(getLayoutInflater()));
    }

    @Override
    protected void selectDrawerItem(int position) {
        // Highlight the selected item and close the drawer
        drawerListView.setItemChecked(position, true);
        // Positions match PartsDrawerListAdapter.isEnabled: 0 direct access, 1 main navigation for
        // the vehicle's VIN, 2 restored illustration list, 3 back via finish, 4 functions, 5 cart,
        // 6 preferences.
        switch (position) {
            case 0:
                startDirectAccessActivity();
                break;
            case 1:
                String vin = dataModel.identifiedVehicle.getVin();
                startMainNavigationActivity(vin);
                break;
            case 2:
                startIllustrationListActivityRestored();
                break;
            case 3:
                finish();
                break;
            case 4:
                startFunctionsActivity(dataModel.identifiedVehicle);
                break;
            case 5:
                // When the activity was opened from the cart, finishing returns to it. Otherwise
                // the cart is started, with a flag that is true when a search pattern was passed
                // in.
                if (partDetailsModel.isCalledFromCart()) {
                    finish();
                } else {
                    startShoppingCartActivity(this.toString(), !partDetailsModel.getSearchPattern().isEmpty(), dataModel.identifiedVehicle);
                }
                break;
            case 6:
                startAppPreferencesActivity();
                break;
        }

        drawerLayout.closeDrawer(drawerPane);
    }

    @Override
    protected void showLoadingAnimation() {
        // While tasks run, refresh and fitting-parts are hidden and the original part's add button
        // is disabled, provided its view exists yet.
        super.showLoadingAnimation();
        hideMenuItem(R.id.action_refresh);
        hideMenuItem(R.id.action_fitting_parts);
        if (originalPartFragment.partViewProperties.buttonAdd != null) {
            originalPartFragment.partViewProperties.enableButton(false);
        }
    }

    @Override
    protected void hideLoadingAnimation() {
        // Every finishing task calls this method, but only the call made after the last flag
        // clears gets past this check; earlier calls only refresh the menu.
        if (allTasksFinished()) {
            super.hideLoadingAnimation();
            if (originalPartFragment.partViewProperties.buttonAdd != null && partDetailsModel.getOriginalPart().isOrderable()) {
                originalPartFragment.partViewProperties.enableButton(true);
            }
            if (supersessionFragment != null && supersessionFragment.partViewProperties.buttonAdd != null) {
                // The successor's orderable flag decides its button; an empty supersession model
                // leaves the button disabled.
                if (supersessionModel.getSize() > 0 && supersessionModel.getItem(0).isOrderable()) {
                    supersessionFragment.partViewProperties.enableButton(true);
                } else {
                    supersessionFragment.partViewProperties.enableButton(false);
                }
            }

            showMenuItem(R.id.action_refresh);
            swipeRefreshLayout.setRefreshing(false);
            // The supersession page and text appear only when the original part reports a
            // supersession after loading.
            if (partDetailsModel.getOriginalPart().hasSupersession()) {
                showSupersession();
            }
            if (pictureModelMap != null && !pictureModelMap.isEmpty()) {
                setupCommunityViews();
            }

            // Selects the first tab after a load, overriding the last-added tab that each setup
            // method selected.
            if (tabHostInitDone) {
                tabHost.setCurrentTab(0);
            }
        }

        invalidateOptionsMenu();

    }

    private boolean allTasksFinished() {
        // True only when none of the five loading flags is set; the upload flag is not part of
        // this check.
        return !(depotTaskRunning || supersessionTaskRunning || fittingPartsTaskRunning || stockStatePullerRunning || communityPicturesTaskRunning);
    }

    /**
     * For the successor, nothing is pulled when the model has no items or its state is COMPLEX;
     * otherwise item 0 is used.
     */
    private void pullStockStateFromEtka(Boolean forOriginalPart) {
        showLoadingAnimation();
        if (forOriginalPart) {
            dispatchStockStatePuller(partDetailsModel.getOriginalPart(), forOriginalPart);
        } else {
            if (supersessionModel.getSize() > 0 && supersessionModel.getState() != (SupersessionModel.SupersessionState.COMPLEX)) {
                dispatchStockStatePuller(supersessionModel.getItem(0), forOriginalPart);
            }
        }
    }

    private void dispatchStockStatePuller(Position part, boolean forOriginalPart) {
        showLoadingAnimation();
        // Each call replaces the field, so cleanUp can cancel only the most recent puller.
        stockStatePuller = new StockStatePuller(this, part, forOriginalPart);
        stockStatePuller.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void dispatchDepotTask(boolean forSupersession, int index) {
        depotTaskRunning = true;
        showLoadingAnimation();
        String url = SessionModel.INSTANCE.getCompleteApiUrl() +
                this.getString(R.string.stock_url);
        DepotRequest request = new DepotRequest(
                url,
                SessionModel.INSTANCE.getCurrentJsonWebToken(),
                SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(),
                Utils.getUniqueDeviceId(this));

        if (dataModel.identifiedVehicle != null) {

            // index is -1 for the original part and is unused then; for a successor it picks the
            // supersession item. Without a vehicle, the request goes out without part number and
            // brand.
            request.setTnr((forSupersession ? supersessionModel.getItem(index) : partDetailsModel.getOriginalPart()).getPartNumber());
            request.setBrand(dataModel.identifiedVehicle.getBrand());
        }
        // The task's result continues the chain: for the original part it starts the supersession
        // lookup.
        depotTask = new DepotTask(request, forSupersession, index);
        depotTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    private void dispatchSupersessionTask() {
        showLoadingAnimation();
        String url = SessionModel.INSTANCE.getCompleteApiUrl() +
                this.getString(R.string.supersession_url);
        SupersessionRequest request = new SupersessionRequest(
                url,
                SessionModel.INSTANCE.getCurrentJsonWebToken(),
                SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(),
                Utils.getUniqueDeviceId(this));

        // Without a vehicle no supersession task starts, and because fitting parts are requested
        // only from its result, no fitting-parts task starts either.
        if (dataModel.identifiedVehicle != null) {

            request.setVin(dataModel.identifiedVehicle.getVin());
            request.setMarket(dataModel.identifiedVehicle.getMarket());
            request.setModelId(String.valueOf(dataModel.identifiedVehicle.getModelId()));
            request.setEpis(String.valueOf(dataModel.identifiedVehicle.getEpis()));
            request.setTnr(partDetailsModel.getOriginalPart().getPartNumber());
            supersessionTask = new SupersessionTask(request);
            supersessionTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private void dispatchFittingPartsTask() {
        showLoadingAnimation();
        String url = SessionModel.INSTANCE.getCompleteApiUrl() +
                this.getString(R.string.fitting_parts_url);
        FittingPartsRequest request = new FittingPartsRequest(
                url,
                SessionModel.INSTANCE.getCurrentJsonWebToken(),
                SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(),
                Utils.getUniqueDeviceId(this));

        if (dataModel.identifiedVehicle != null) {
            request.setVin(dataModel.identifiedVehicle.getVin());
            request.setMarket(dataModel.identifiedVehicle.getMarket());
            request.setModelId(String.valueOf(dataModel.identifiedVehicle.getModelId()));
            request.setEpis(String.valueOf(dataModel.identifiedVehicle.getEpis()));
            request.setTnr(partDetailsModel.getOriginalPart().getPartNumber());
            // Unlike the supersession request, this one also carries the part's illustration
            // reference.
            request.setIllustration(partDetailsModel.getOriginalPart().getIllustrationReference());

            fittingPartsTask = new FittingPartsTask(request);
            fittingPartsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private void dispatchCommunityPicturesTask() {
        showLoadingAnimation();
        String url = SessionModel.INSTANCE.getCompleteApiUrl() + this.getString(R.string.community_media_infos_url);
        // Carries only the web token and, below, the part number; the other requests also send
        // session token, language and device id.
        CommunityFilesRequest request = new CommunityFilesRequest(url, SessionModel.INSTANCE.getCurrentJsonWebToken());
        if (dataModel.identifiedVehicle != null && partDetailsModel != null && partDetailsModel.getOriginalPart() != null) {
            request.setTnr(partDetailsModel.getOriginalPart().getPartNumber());
            communityPicturesTask = new CommunityPicturesTask(request);
            communityPicturesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    protected void cleanUp() {
        // Cancels, with interruption, whichever of the stock, supersession, fitting-parts and
        // depot tasks have been created.
        if (stockStatePuller != null) {
            stockStatePuller.cancel(true);
        }
        if (supersessionTask != null) {
            supersessionTask.cancel(true);
        }
        if (fittingPartsTask != null) {
            fittingPartsTask.cancel(true);
        }
        if (depotTask != null) {
            depotTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity is opened from the cart, the original part is a ShoppingCartEntry, and
        // its comment text is written back to the cart on every pause.
        if (partDetailsModel.isCalledFromCart()) {
            ShoppingCartModel.INSTANCE.setComment(((ShoppingCartEntry) partDetailsModel.getOriginalPart()),
                    originalPartFragment.partViewProperties.editTextPartComment.getText().toString());
        }
    }

    @Override
    public synchronized void addToCart(Position part) {
        // A part that has fitting parts opens the fitting-parts screen instead of going into the
        // cart.
        if (part.hasFittingParts()) {
            showFittingParts();
        } else {
            part.setBrandCode(dataModel.identifiedVehicle.getBrandCode());
            // A new entry starts with quantity 1 and an empty comment, tied to the vehicle's VIN.
            ShoppingCartEntry entryToAdd = new ShoppingCartEntry(part, dataModel.identifiedVehicle.getVin(), 1, "");
            long rowID = ShoppingCartModel.INSTANCE.addPartToCart(entryToAdd, dataModel.identifiedVehicle);
            // A positive row id means addPartToCart inserted the entry and a snackbar confirms it;
            // otherwise clearUnusedVehicles runs.
            if (rowID > 0) {
                String message = getString(R.string.messageAddedToCart) + ": " + part.getTitle().trim() + ". ";
                Utils.snackShort(message, findViewById(android.R.id.content));
            } else { // cart not updated.
                ShoppingCartModel.INSTANCE.clearUnusedVehicles();
            }
            // Rebuilds the menu so the cart item reflects the change.
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //copy to mother class
        dataModel = partDetailsModel;
        dataModel.hasDrawer = true;

        // When restoring, the models, picture map, tab index and upload URL come from the bundle,
        // and activityResumed is set so onResume shows them instead of reloading.
        if (savedInstanceState != null) {
            partDetailsModel.setRetainedComment(savedInstanceState.getString("comment"));
            supersessionModel = (SupersessionModel) savedInstanceState.getSerializable("supersessionModel");
            fittingPartsModel = (FittingPartsModel) savedInstanceState.getSerializable("fittingPartsModel");
            partDetailsModel.setActivityResumed(true);
            // The OEM key stands for the whole map, because onSaveInstanceState writes all three
            // category keys together.
            if (savedInstanceState.getSerializable(PictureCategory.OEM.toString()) != null) {
                pictureModelMap = new HashMap<>();
                pictureModelMap.put(PictureCategory.OEM, (PicturesListModel) savedInstanceState.getSerializable(PictureCategory.OEM.toString()));
                pictureModelMap.put(PictureCategory.OWN, (PicturesListModel) savedInstanceState.getSerializable(PictureCategory.OWN.toString()));
                pictureModelMap.put(PictureCategory.COMMUNITY, (PicturesListModel) savedInstanceState.getSerializable(PictureCategory.COMMUNITY.toString()));
            }
            selectedTabIndex = savedInstanceState.getInt("selectedTabIndex", 0);
            uploadUrl = savedInstanceState.getString("uploadUrl", "");
            String photoUriString = savedInstanceState.getString("lastTakenPhotoUri");
            if (photoUriString != null) {
                lastTakenPhotoUri = Uri.parse(photoUriString);
            }
        }
        // Without the identifiedVehicle extra, no original part is set at all.
        if (getIntent().hasExtra("identifiedVehicle")) {
            dataModel.identifiedVehicle = (Vehicle) getIntent().getSerializableExtra("identifiedVehicle");
            if (getIntent().hasExtra("part")) {
                // On recreation the part comes from the bundle, which keeps the stock, price and
                // depot values loaded earlier.
                if (savedInstanceState == null) {
                    partDetailsModel.setOriginalPart((Position) getIntent().getSerializableExtra("part"));
                } else {
                    partDetailsModel.setOriginalPart((Position) savedInstanceState.getSerializable("part"));
                }
                if (getIntent().hasExtra("calledFromCustomParts")) {
                    partDetailsModel.setCalledFromCustomParts(getIntent().getExtras().getBoolean("calledFromCustomParts", false));
                }
                if (getIntent().hasExtra("calledFromFittingParts")) {
                    partDetailsModel.setCalledFromFittingParts(getIntent().getExtras().getBoolean("calledFromFittingParts", false));
                }
                if (getIntent().hasExtra("searchPattern")) {
                    partDetailsModel.setSearchPattern(getIntent().getExtras().getString("searchPattern", ""));
                }
            } else if (getIntent().hasExtra("calledFromCart")) {
                // dataBaseID defaults to -1 and is narrowed to int for the cart lookup.
                long id = getIntent().getLongExtra("dataBaseID", -1);
                if (savedInstanceState == null) {
                    partDetailsModel.setOriginalPart(ShoppingCartModel.INSTANCE.getEntry(Utils.safeLongToInt(id)));
                } else {
                    partDetailsModel.setOriginalPart(
                            (ShoppingCartEntry) savedInstanceState.getSerializable("part"));
                }
                partDetailsModel.setCalledFromCart(getIntent().getBooleanExtra("calledFromCart", false));
            }
        }

        setContentView(R.layout.activity_part_details);

        this.buttonAddPic = findViewById(R.id.buttonAddPicture);
        this.buttonAddPic.setOnClickListener(v -> selectAndUploadImage());

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        // A pull-to-refresh gesture runs the same full reload as the refresh menu item.
        swipeRefreshLayout.setOnRefreshListener(this::refreshData);
        // A new original-part fragment replaces the container's content on every creation.
        setupOriginalPartViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While pictures are shown, the pictures fragment reports add-picture clicks through
        // handleAddPicButtonClicked, so this button is only shown when there are no pictures.
        if (pictureModelMap != null && !pictureModelMap.isEmpty()) {
            buttonAddPic.setVisibility(View.GONE);
        } else {
            buttonAddPic.setVisibility(View.VISIBLE);
        }
        // Without an upload URL or a part number, the button stays hidden whatever the picture
        // state.
        if (uploadUrl == null || uploadUrl.isEmpty() || partDetailsModel.getOriginalPart().getPartNumber().isEmpty()) {
            buttonAddPic.setVisibility(View.GONE);
        }
        if (originalPartFragment.partViewProperties.buttonAdd != null) {
            if (partDetailsModel.getOriginalPart().isOrderable()) {
                originalPartFragment.partViewProperties.enableButton(true);
            } else {
                originalPartFragment.partViewProperties.enableButton(false);
            }
        }
        // Loads only on the first resume of a fresh instance, for a real part number that is not a
        // custom part. onStop and a restore set activityResumed, so a returning user sees the kept
        // models.
        if (!partDetailsModel.isActivityResumed() &&
                !partDetailsModel.getOriginalPart().getPartNumber().isEmpty() &&
                !partDetailsModel.isCalledFromCustomParts()
        ) {
            loadData();
        } else {
            if (supersessionModel != null) {
                // Restored models are shown again; the setup methods skip pages that already exist
                // in pagerFragments.
                showSupersession();
            }
            if (pictureModelMap != null && !pictureModelMap.isEmpty()) {
                setupCommunityViews();
            }
            if (tabHostInitDone) {
                tabHost.setCurrentTab(selectedTabIndex);
            }
        }
        Utils.showSwipeToRefreshHint(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the instance so the next onResume restores views rather than starting another
        // load.
        partDetailsModel.setActivityResumed(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The cart comment is saved only when the part came from the cart, matching onPause.
        if (partDetailsModel.isCalledFromCart()) {
            savedInstanceState.putString(
                    "comment", originalPartFragment.partViewProperties.editTextPartComment.getText().toString());
        }
        if (supersessionModel != null) {
            savedInstanceState.putSerializable("supersessionModel", supersessionModel);
        }
        if (fittingPartsModel != null) {
            savedInstanceState.putSerializable("fittingPartsModel", fittingPartsModel);
        }
        // All three categories are stored together; onCreate checks only the OEM key.
        if (pictureModelMap != null) {
            savedInstanceState.putSerializable(PictureCategory.OEM.toString(), pictureModelMap.get(PictureCategory.OEM));
            savedInstanceState.putSerializable(PictureCategory.OWN.toString(), pictureModelMap.get(PictureCategory.OWN));
            savedInstanceState.putSerializable(PictureCategory.COMMUNITY.toString(), pictureModelMap.get(PictureCategory.COMMUNITY));
        }
        if (tabHostInitDone) {
            savedInstanceState.putInt("selectedTabIndex", tabHost.getCurrentTab());
        }
        if (uploadUrl != null && !uploadUrl.isEmpty()) {
            savedInstanceState.putString("uploadUrl", uploadUrl);
        }
        // The part is always saved, because onCreate reads it back from the bundle whenever the
        // activity is recreated.
        savedInstanceState.putSerializable("part", partDetailsModel.getOriginalPart());
        if (lastTakenPhotoUri != null) {
            savedInstanceState.putString("lastTakenPhotoUri", lastTakenPhotoUri.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean returnValue = super.onPrepareOptionsMenu(menu);

        if (!drawerLayout.isDrawerOpen(drawerPane)) {
            // The cart menu item is set for the vehicle's brand only while the drawer is closed.
            setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
        }

        // Fitting parts are offered only when the drawer is closed and the part has them, and not
        // when the activity was opened from the fitting-parts screen.
        if (    !drawerLayout.isDrawerOpen(drawerPane) &&
                partDetailsModel.getOriginalPart() != null &&
                partDetailsModel.getOriginalPart().hasFittingParts() &&
                !partDetailsModel.isCalledFromFittingParts()) {
            showMenuItem(R.id.action_fitting_parts);
        } else {
            hideMenuItem(R.id.action_fitting_parts);
        }

        // Refresh is hidden for an empty part number, for custom parts, and while any loading task
        // runs.
        if (
                partDetailsModel.getOriginalPart().getPartNumber().isEmpty() ||
                        partDetailsModel.isCalledFromCustomParts() || !allTasksFinished()) {
            hideMenuItem(R.id.action_refresh);
        }

        if (uploadUrl == null || uploadUrl.isEmpty() || partDetailsModel.getOriginalPart().getPartNumber().isEmpty()) {
            hideMenuItem(R.id.action_add_picture);
        } else {
            showMenuItem(R.id.action_add_picture);
        }
        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_part_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isLoggingActive(this)) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
        }

        int itemId = item.getItemId();
        if (itemId == R.id.action_cart) {
            // The cart opens only when it holds entries of this vehicle's brand; otherwise a
            // snackbar says it is empty.
            if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode())) {
                Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
            } else {
                startShoppingCartActivity(toString(), false, dataModel.identifiedVehicle);
            }
            return true;
        } else if (itemId == R.id.action_refresh) {
            refreshData();
            return true;
        } else if (itemId == R.id.action_fitting_parts) {
            showFittingParts();
            return true;
        } else if (itemId == R.id.action_add_picture) {
            selectAndUploadImage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleAddPicButtonClicked() {
        selectAndUploadImage();
    }

    private void selectAndUploadImage() {
        // custom dialog
        final CharSequence[] items = {getString(R.string.textTakePhoto), getString(R.string.textChooseFromGallery)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.textSelectImageSource);
        // Index 0 is the camera and 1 the gallery. When a permission is missing, the helper asks
        // the user, and onRequestPermissionsResult starts the same intent once it is granted.
        builder.setItems(items, (dialog, item) -> {
            if (item == 0) {
                if (Utils.hasCameraPermissionsElseAskUser(this)) {
                    dispatchTakePictureIntent();
                }
            } else if (item == 1) {
                if (Utils.hasStoragePermissionsElseAskUser(this)) {
                    dispatchGalleryIntent();
                }
            }
        });
        builder.setNegativeButton(R.string.textCancel, (dialog, id) -> dialog.cancel());
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Returning from community details reloads everything, whether the result was cancelled or
        // not.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == CODE_COMMUNITY_DETAILS){
                refreshData();
            }
        } else {
            switch (requestCode) {
                case CODE_COMMUNITY_DETAILS:
                    refreshData();
                    break;
                // The camera writes to lastTakenPhotoUri, which was passed as EXTRA_OUTPUT, so the
                // returned intent is not read here.
                case REQUEST_TAKE_PHOTO: // camera
                    if (resultCode == Activity.RESULT_OK) {
                        dispatchUploadTask(lastTakenPhotoUri);
                    }
                    break;
                case REQUEST_GALLERY_PHOTO: // gallery
                    // The gallery result has to carry a data URI; a null intent or URI uploads
                    // nothing.
                    if (resultCode == Activity.RESULT_OK && returnedIntent != null) {
                        Uri selectedImageUri = returnedIntent.getData();
                        if (selectedImageUri != null) {
                            dispatchUploadTask(selectedImageUri);
                        }
                    }
                    break;
            }
        }
    }

    private void dispatchUploadTask(Uri imageUri) {

        // Sends to the upload URL from the last picture query, together with the vehicle and part
        // fields that place the picture.
        CommunityUploadRequest request = new CommunityUploadRequest(uploadUrl, imageUri);
        request.setBrand(partDetailsModel.identifiedVehicle.getBrandName());
        request.setEpis(String.valueOf(partDetailsModel.identifiedVehicle.getEpis()));
        request.setIllustration(partDetailsModel.getOriginalPart().getIllustrationReference());
        request.setPartnumber(partDetailsModel.getOriginalPart().getPartNumber());
        request.setMarket(partDetailsModel.identifiedVehicle.getMarket());
        request.setModelCode(String.valueOf(partDetailsModel.identifiedVehicle.getModelCode()));
        request.setYear(String.valueOf(partDetailsModel.identifiedVehicle.getYear()));
        request.setVin(partDetailsModel.identifiedVehicle.getVin());

        uploadTask = new UploadTask(request);
        uploadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public class UploadTask extends BaseHttpTask {
        public UploadTask(BaseRequest request) {
            super(request, PartDetailsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            // Orientation stays locked and the dialog stays up until additionalPostExecute runs.
            Utils.lockScreenOrientation(PartDetailsActivity.this);
            uploadTaskRunning = true;
            progress = 0;
            // The progress dialog's maximum is 100, and the shared progress counter restarts at 0
            // for each upload.
            progressBar = new EtkaProgressBarDialog(PartDetailsActivity.this, 100);
            progressBar.setCancelable(false);
            progressBar.setMessage(getString(R.string.textUploadPicture) + "...");
            progressBar.setOnCancelListener(dialog -> uploadTask.cancel(true));
            progressBar.show();
            super.onPreExecute();
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            progressBar.dismiss();
            Utils.unlockScreenOrientation(PartDetailsActivity.this);
            // Only a SUCCESS status reloads all data, new picture included, and shows the success
            // snackbar.
            if (response != null && "SUCCESS".equals(response.getStatus())) {
                refreshData();
                Utils.snackShort(getString(R.string.textUploadSuccess), findViewById(android.R.id.content));
            }
            invalidateOptionsMenu();
            uploadTaskRunning = false;
        }

        @Override
        protected void onError() {
            // Only HTTP errors that carry a response go to the base handler; other errors are only
            // logged when logging is on. The other tasks filter their errors the same way.
            if (errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                super.onError();
            }
            if (Utils.isLoggingActive(PartDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#FittingPartsTask(): " + errorMessage);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // An interrupted permission request delivers empty arrays, and then nothing is started.
        if (permissions.length == 0) {
            return;
        }
        // The request code decides which intent follows once Utils reports the permission was
        // granted.
        if (requestCode == Utils.REQUEST_CODE_STORAGE_PERMISSIONS) {
            if (Utils.handleUserPermissionInput(permissions, grantResults, this)) {
                dispatchGalleryIntent();
            }
        }
        if (requestCode == Utils.REQUEST_CODE_CAMERA_PERMISSIONS) {
            if (Utils.handleUserPermissionInput(permissions, grantResults, this)) {
                dispatchTakePictureIntent();
            }
        }
    }

    private void dispatchTakePictureIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Grants read access on the content URI to the camera app that handles the intent.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            File imageFile = Utils.createImageFile(this);
            // The authority is the package name plus ".provider". If the image file cannot be
            // created, the camera is not started.
            lastTakenPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", imageFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastTakenPhotoUri);
            startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void dispatchGalleryIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_GALLERY_PHOTO);
    }

    private void refreshData() {
        // Cleared so the fitting-parts menu item stays hidden until the new lookup succeeds again.
        partDetailsModel.getOriginalPart().setHasFittingParts(false);
        if (pagerAdapter != null) {
            pagerFragments.clear();
            pagerAdapter.notifyDataSetChanged();
            // With viewPager null, onTabChanged ignores the tab changes that clearAllTabs fires,
            // and the next page addition builds a new pager binding.
            viewPager = null;
            viewPagerInitDone = false;
        }
        hideSupersession();
        hideCommunityPics();
        if (tabHost != null) {
            tabHostInitDone = false;
            tabHost.clearAllTabs();
            tabHostInitDone = false;
        }
        // All loaded models are dropped, so onSaveInstanceState and onResume see no stale data
        // while the reload runs.
        fittingPartsModel = null;
        supersessionModel = null;
        pictureModelMap = null;
        loadData();

    }

    private void loadData() {
        // Queued on the serial executor in this order: stock pull and depot lookup for the
        // original part, then the picture query. The depot result starts the supersession step.
        pullStockStateFromEtka(true);
        dispatchDepotTask(false, -1);
        dispatchCommunityPicturesTask();
    }

    private void setupOriginalPartViews() {
        FragmentManager frmgr = getSupportFragmentManager();
        FragmentTransaction frtr = frmgr.beginTransaction();
        originalPartFragment = PartInfoFragment.newInstance(1, partDetailsModel);
        // replace rather than add, so a recreated activity does not keep a second original-part
        // fragment.
        frtr.replace(R.id.originalPartFragment, originalPartFragment);
        frtr.commit();
    }

    private void setupSupersessionPartViews() {
        boolean supersessionAlreadySet = false;
        // Any PartInfoFragment in the pager is the supersession page, which makes repeated calls
        // from onResume and hideLoadingAnimation do nothing.
        for (Fragment fragment : pagerFragments) {
            if (fragment instanceof PartInfoFragment) {
                supersessionAlreadySet = true;
            }
        }
        if (!supersessionAlreadySet) {
            if (!tabHostInitDone) {
                initialiseTabHost();
            }
            addTab(getString(R.string.titleSupersession));
            supersessionFragment = PartInfoFragment.newInstance(1, supersessionModel);
            pagerFragments.add(supersessionFragment);
            if (!viewPagerInitDone) {
                initializeViewPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // Selects the newly added tab; for example, with the pictures tab at 0, the
            // supersession page lands at index 1 and becomes current.
            tabHost.setCurrentTab(pagerFragments.size()-1);

        }
    }

    private void setupCommunityViews() {
        boolean pictureTabSet = false;

        for (Fragment fragment : pagerFragments) {
            if (fragment instanceof CommunityPicsFragment) {
                pictureTabSet = true;
            }
        }

        if (!pictureTabSet) {
            if (!tabHostInitDone) {
                initialiseTabHost();
            }
            addTab(getString(R.string.textPictures));
            // The fragment receives the picture map and upload URL at creation, so a reload must
            // remove it and build a new one.
            communityPicsFrag = CommunityPicsFragment.newInstance(pictureModelMap, uploadUrl);
            pagerFragments.add(communityPicsFrag);
            if (!viewPagerInitDone) {
                initializeViewPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            tabHost.setCurrentTab(pagerFragments.size()-1);
        }

    }

    private void showSupersession() {
        if (supersessionModel != null) {
            // Only NEW_PART, URGENT and DROPPED states with items get a page; other states,
            // COMPLEX included, show only the interpretation text.
            switch (supersessionModel.getState()) {
                case NEW_PART:
                case URGENT:
                case DROPPED:
                    if (!supersessionModel.isEmpty()) {
                        setupSupersessionPartViews();
                    }
                    break;
            }

            // Refreshes the original part's views, which now reflect the interpretation flag set
            // by the supersession result.
            originalPartFragment.updateViews(partDetailsModel);
            supersessionInfoText = findViewById(R.id.SupersessionInfoText);
            supersessionInfoText.setVisibility(View.VISIBLE);
            if (supersessionInfoText != null) {
                supersessionInfoText.setText(supersessionModel.getInterpretText());
            }
        }
    }

    private void hideSupersession() {
        // Removes the page fragment from the fragment manager and empties the info text;
        // refreshData clears the tab list itself.
        if (supersessionFragment != null) {
            FragmentManager frmgr = getSupportFragmentManager();
            FragmentTransaction frtr = frmgr.beginTransaction();
            frtr.remove(supersessionFragment);
            frtr.commit();
            supersessionFragment = null;
        }
        if (supersessionInfoText != null) {
            supersessionInfoText.setText("");
        }
    }

    private void hideCommunityPics() {
        if (communityPicsFrag != null) {
            FragmentManager frmgr = getSupportFragmentManager();
            FragmentTransaction frtr = frmgr.beginTransaction();
            frtr.remove(communityPicsFrag);
            frtr.commit();
            communityPicsFrag = null;
        }
    }

    private void showFittingParts() {
        // fittingPartsModel is built only by a successful fitting-parts response or restored from
        // the bundle; the original part is attached to it before the screen starts.
        fittingPartsModel.setOriginalPart(partDetailsModel.getOriginalPart());
        startFittingPartsActivity(dataModel.identifiedVehicle, fittingPartsModel);
    }

    private List<CommunityPicture> getCompleteListFromModelMap() {

        // Concatenated in the order OEM, OWN, COMMUNITY; the details screen receives this combined
        // order.
        List<CommunityPicture> completeList = new ArrayList<>();

        completeList.addAll(pictureModelMap.get(PictureCategory.OEM).getItems());
        completeList.addAll(pictureModelMap.get(PictureCategory.OWN).getItems());
        completeList.addAll(pictureModelMap.get(PictureCategory.COMMUNITY).getItems());
        return completeList;
    }

    @Override
    public void onPictureInteraction(CommunityPicture pic) {
        List<CommunityPicture> completeList = getCompleteListFromModelMap();
        // indexOf gives the tapped picture's position in the combined list as the starting point;
        // it is -1 when equals finds no match.
        startCommunityPicsDetailsActivity(completeList, completeList.indexOf(pic), partDetailsModel, uploadUrl);
    }

    private class CommunityPicturesTask extends BaseHttpTask {
        public CommunityPicturesTask(BaseRequest request) {
            super(request, PartDetailsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            communityPicturesTaskRunning = true;
            // The add button stays hidden while the query runs, and the result decides whether it
            // comes back.
            buttonAddPic.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected void additionalPostExecute(BaseResponse result) {
            if (result != null && "SUCCESS".equals(result.getStatus())) {
                CommunityFilesResponse response = (CommunityFilesResponse) result;
                // The upload URL is stored before the files are checked, so add controls can
                // appear even when there are no pictures yet.
                uploadUrl = response.getUploadUrl();
                invalidateOptionsMenu();
               pictureModelMap = new HashMap<>();
                // With no files the map stays empty, which keeps the pictures tab away; the add
                // button shows when an upload URL and a part number exist.
                if (!response.getFiles().isEmpty()) {
                    buttonAddPic.setVisibility(View.GONE);
                    // Each category model gets the full file list together with its category.
                    pictureModelMap.put(PictureCategory.OEM, new PicturesListModel(response.getFiles(), PictureCategory.OEM));
                    pictureModelMap.put(PictureCategory.OWN, new PicturesListModel(response.getFiles(), PictureCategory.OWN));
                    pictureModelMap.put(PictureCategory.COMMUNITY, new PicturesListModel(response.getFiles(), PictureCategory.COMMUNITY));
                } else if (uploadUrl != null && !uploadUrl.isEmpty() && !partDetailsModel.getOriginalPart().getPartNumber().isEmpty()) {
                    buttonAddPic.setVisibility(View.VISIBLE);
                } else {
                    buttonAddPic.setVisibility(View.GONE);
                }
                invalidateOptionsMenu();
            } else {
                if (uploadUrl != null && !uploadUrl.isEmpty() && !partDetailsModel.getOriginalPart().getPartNumber().isEmpty()) {
                    buttonAddPic.setVisibility(View.VISIBLE);
                } else {
                    buttonAddPic.setVisibility(View.GONE);
                }
            }
            communityPicturesTaskRunning = false;
            hideLoadingAnimation();
        }

        @Override
        protected void onError() {
            if (errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                super.onError();
            }
            if (Utils.isLoggingActive(PartDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#FittingPartsTask(): " + errorMessage);
            }
        }
    }

    private class FittingPartsTask extends BaseHttpTask {
        public FittingPartsTask(BaseRequest request) {
            super(request, PartDetailsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            fittingPartsTaskRunning = true;
            super.onPreExecute();
        }

        @Override
        protected void additionalPostExecute(BaseResponse result) {
            if (result != null && "SUCCESS".equals(result.getStatus())) {
                // A SUCCESS status alone marks the part as having fitting parts; the positions are
                // stored with the vehicle's brand code.
                partDetailsModel.getOriginalPart().setHasFittingParts(true);
                FittingPartsResponse response = (FittingPartsResponse) result;
                fittingPartsModel = new FittingPartsModel();
                fittingPartsModel.setItems(response.getPositions(), dataModel.identifiedVehicle.getBrandCode());
            }
            invalidateOptionsMenu();
            fittingPartsTaskRunning = false;
            hideLoadingAnimation();
        }

        @Override
        protected void onError() {
            if (errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                super.onError();
            }
            if (Utils.isLoggingActive(PartDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#FittingPartsTask(): " + errorMessage);
            }
        }
    }

    private class DepotTask extends BaseHttpTask {

        boolean forSupersession = false;
        /**
         * Index into the supersession items; -1 when the task is for the original part.
         */
        int supersessionIndex = -1;

        public DepotTask(BaseRequest depotRequest, boolean forSupersession, int index) {
            super(depotRequest, PartDetailsActivity.this);
            this.forSupersession = forSupersession;
            this.supersessionIndex = index;
        }

        @Override
        protected void onPreExecute() {
            depotTaskRunning = true;
            super.onPreExecute();
        }

        @Override
        protected void additionalPostExecute(BaseResponse result) {
            if (result == null || !"SUCCESS".equals(result.getStatus())) {
                //ignore error
            } else {
                // The response maps part numbers to integer states, and the request's own part
                // number picks the entry.
                Map<String, Integer> depotStatesMap = ((DepotResponse) result).getDataAsMap();
                if (depotStatesMap != null && !depotStatesMap.isEmpty()) {
                    Position.PartDepotState state = Position.depotStateFromInteger(depotStatesMap.get(((DepotRequest) request).getTnr()));
                    if (forSupersession) {
                        supersessionModel.getItem(supersessionIndex).setDepotState(state);
                    } else {
                        partDetailsModel.getOriginalPart().setDepotState(state);
                        originalPartFragment.updateViews(partDetailsModel);
                    }
                    // While the activity is opened from the cart, the original part's cart entry
                    // is saved after any depot state was applied.
                    if (partDetailsModel.isCalledFromCart()) {
                        ShoppingCartModel.INSTANCE.updateItem(((ShoppingCartEntry) partDetailsModel.getOriginalPart()));
                    }
                }
            }
            invalidateOptionsMenu();
            depotTaskRunning = false;
            // The original part's result starts the supersession lookup and leaves the loading UI
            // on. A successor's result may be the last task running, so it tries to finish.
            if (!forSupersession) {
                dispatchSupersessionTask();
            } else {
                hideLoadingAnimation();
            }
        }

        @Override
        protected void onError() {
            if (errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                super.onError();
            }
            if (Utils.isLoggingActive(PartDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#DepotTask(): " + errorMessage);
            }
        }
    }

    private class SupersessionTask extends BaseHttpTask {
        public SupersessionTask(BaseRequest request) {
            super(request, PartDetailsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            supersessionTaskRunning = true;
            super.onPreExecute();
        }

        @Override
        protected void additionalPostExecute(BaseResponse result) {
            if (result != null && "SUCCESS".equals(result.getStatus())) {
                SupersessionResponse response = (SupersessionResponse) result;
                // Without interpretation text, nothing is built and no successor lookups start;
                // fitting parts are still requested below.
                if (response.getInterpretationText() != null) {
                    String supersessionText = response.getInterpretationText();
                    SupersessionModel.SupersessionState state = SupersessionModel.stateFromInteger(response.getInterpretationStatus());
                    // Three cases: no position list gives an empty model with the server's state;
                    // two or more positions give COMPLEX with a localized text; zero or one keeps
                    // the server's state and text.
                    if (response.getPositions() == null) {
                        supersessionModel = new SupersessionModel(state, supersessionText);
                        supersessionModel.setItems(new ArrayList<>());
                    } else if (response.getPositions().size() > 1) {
                        supersessionModel = new SupersessionModel(SupersessionModel.SupersessionState.COMPLEX, getString(R.string.textComplexSupersession));
                        supersessionModel.setItems(response.getPositions());
                    } else {
                        supersessionModel = new SupersessionModel(state, supersessionText);
                        supersessionModel.setItems(response.getPositions());
                        if (supersessionModel.getSize() > 0) {
                            // A successor without a brand code gets the vehicle's, which the stock
                            // request and the cart need.
                            if (supersessionModel.getItem(0).getBrandCode().isEmpty()) {
                                supersessionModel.getItem(0).setBrandCode(dataModel.identifiedVehicle.getBrandCode());
                            }
                        }                    }
                    partDetailsModel.getOriginalPart().setHasInterpretation();
                    // The depot lookup for item 0 runs even for COMPLEX. The stock pull below
                    // skips COMPLEX and empty models on its own.
                    if (supersessionModel.getSize() > 0) {
                        dispatchDepotTask(true, 0);
                    }
                    pullStockStateFromEtka(false);
                }
            }
            supersessionTaskRunning = false;
            // Fitting parts are requested after every supersession result, successful or not, and
            // that task clears the loading UI.
            dispatchFittingPartsTask();
        }

        @Override
        protected void onError() {
            if (errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                super.onError();
            }
            if (Utils.isLoggingActive(PartDetailsActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#SupersessionTask(): " + errorMessage);
            }
        }
    }

    /**
     * Socket request for one part's stock, location, dealer price and currency. It writes the
     * values into the given Position and refreshes the matching fragment.
     */
    public class StockStatePuller extends BaseSocketDataPuller {

        private Position part;
        /**
         * Built up by parseDataSection and copied into the part in additionalPostExecute; a new
         * puller is created for each pull, so values never carry over.
         */
        private String location = "";
        private String stockState = "";
        private String dealerPrice = "";
        private String currency = "";
        /**
         * Stays true unless a DMSActive element says otherwise.
         */
        private boolean dmsActive = true;
        private boolean isOriginalPart = true;

        public StockStatePuller(Activity activity, Position part, boolean isOriginalPart) {
            super(activity);
            this.part = part;
            this.isOriginalPart = isOriginalPart;
            // The request type is also the command attribute that processInputMessageXML expects
            // in the response.
            this.requestType = "GetTnrStockOnly";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (originalPartFragment.partViewProperties.buttonAdd != null) {
                originalPartFragment.partViewProperties.enableButton(false);
            }
            stockStatePullerRunning = true;
        }

        @Override
        protected void completeXmlCommand(Document d, Element root) {
            // Appends <Vehicle> with <Vin>, <Tnr> and <Brand> children to the command's root
            // element.
            Element vehicleEl = d.createElement("Vehicle");
            Element vin = d.createElement("Vin");
            vin.setTextContent(dataModel.identifiedVehicle.getVin());
            vehicleEl.appendChild(vin);

            Element tnr = d.createElement("Tnr");
            tnr.setTextContent(part.getPartNumber());
            vehicleEl.appendChild(tnr);

            Element brand = d.createElement("Brand");
            brand.setTextContent(dataModel.identifiedVehicle.getBrandCode());
            vehicleEl.appendChild(brand);

            root.appendChild(vehicleEl);
        }

        @Override
        protected EtkaErrorType processInputMessageXML(Element rootEl) {
            // A root element other than Response, or a different command attribute, is reported as
            // ERROR_PARSE and nothing is parsed.
            if ("Response".equals(rootEl.getTagName()) && this.requestType.equals(rootEl.getAttribute("command"))) {
                NodeList nl = rootEl.getChildNodes();
                // Only direct Data children of the root are parsed; other children are skipped.
                for (int i = 0; i < nl.getLength(); i++) {
                    Node currentNode = nl.item(i);
                    if (currentNode instanceof Element) {
                        Element currentElement = (Element) currentNode;
                        if ("Data".equals(currentElement.getTagName())) {
                            parseDataSection(currentElement);
                        }
                    }
                }
            } else {
                return EtkaErrorType.ERROR_PARSE;
            }
            return EtkaErrorType.ERROR_NONE;
        }

        private void parseDataSection(Element dataSection) {
            // getElementsByTagName searches all descendants, and Stock texts are concatenated. For
            // example, "5" followed by an empty element gives "5" plus the localized unknown text.
            NodeList nodes = dataSection.getElementsByTagName("Stock");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node current = nodes.item(i);
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    Element currentAsElement = (Element) current;
                    if (currentAsElement.getTextContent().isEmpty()) {
                        stockState = stockState + getResources().getString(R.string.textUnknown);
                    } else {
                        stockState = stockState + currentAsElement.getTextContent();
                    }
                }
            }
            // Location texts are concatenated as well, with empty ones skipped.
            nodes = dataSection.getElementsByTagName("Location");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node current = nodes.item(i);
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    Element currentAsElement = (Element) current;
                    if (!currentAsElement.getTextContent().isEmpty()) {
                        location = location + currentAsElement.getTextContent();
                    }
                }
            }
            // With several DealerPrice elements the last one wins; an empty one becomes the
            // localized no-valid-value text.
            nodes = dataSection.getElementsByTagName("DealerPrice");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node current = nodes.item(i);
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    Element currentAsElement = (Element) current;
                    if (currentAsElement.getTextContent().isEmpty()) {
                        dealerPrice = getResources().getString(R.string.textNoValidValue);
                    } else {
                        dealerPrice = currentAsElement.getTextContent();
                    }
                }
            }
            nodes = dataSection.getElementsByTagName("DMSActive");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node current = nodes.item(i);
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    Element currentAsElement = (Element) current;
                    // parseBoolean is false for anything but "true" in any case, so a missing
                    // value marks DMS as inactive.
                    dmsActive = Boolean.parseBoolean(currentAsElement.getTextContent());
                }
            }
            nodes = dataSection.getElementsByTagName("Currency");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node current = nodes.item(i);
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    Element currentAsElement = (Element) current;
                    // An empty Currency element falls back to the part's own currency, or leaves
                    // the field empty.
                    if (currentAsElement.getTextContent().isEmpty()) {
                        if (part.getCurrency() != null) {
                            currency = part.getCurrency();
                        }
                    } else {
                        currency = currentAsElement.getTextContent();
                    }
                }
            }
        }

        @Override
        protected void additionalPostExecute(EtkaErrorType result) {
            if (result == EtkaErrorType.ERROR_NONE) {
                // With DMS inactive, the stock state is cleared and a service error is raised with
                // its own message, although the response parsed.
                if (!dmsActive) {
                    part.setStockState("");
                    errorText = PartDetailsActivity.this.getString(R.string.messageErrorServiceInactiveDMS);
                    onError(EtkaErrorType.ERROR_SERVICE);
                } else {
                    part.setStockState(stockState);
                }
                // Only the original part is the cart entry; a supersession part is a plain position.
                if (isOriginalPart && partDetailsModel.isCalledFromCart()) {
                    ShoppingCartModel.INSTANCE.updateItem(((ShoppingCartEntry) part));
                }
                // Price and location are copied even when DMS is inactive.
                part.setDealerPrice(dealerPrice);
                part.setLocation(location);
                // An empty currency keeps whatever the part already had.
                if (currency != null && !currency.isEmpty()) {
                    part.setCurrency(currency);
                }

                // Only the fragment that shows this part is refreshed; a successor without a page
                // has no view to update.
                if (isOriginalPart) {
                    originalPartFragment.updateViews(partDetailsModel);
                } else if (supersessionFragment != null) {
                    supersessionFragment.updateViews(supersessionModel);
                }
            }
            invalidateOptionsMenu();
            stockStatePullerRunning = false;
            hideLoadingAnimation();
        }

        @Override
        protected void onError(EtkaErrorType error) {
            // Missing information and a missing default service end here without any error shown.
            if (error == EtkaErrorType.ERROR_NO_INFORMATION || error == EtkaErrorType.ERROR_NO_DEFAULT_SERVICE) {
                return;
            }
            // Errors other than connection and Wi-Fi problems get a localized service tag; for
            // example, "Timeout" becomes "Timeout (Service)".
            if (!(error == EtkaErrorType.ERROR_ESTABLISH_CONNECTION || error == EtkaErrorType.ERROR_NO_WIFI)) {
                String tag = (" (" + getString(R.string.textService) + ")");
                if (errorText != null) {
                    errorText += tag;
                }
                else {
                    errorText = tag;
                }
            }
            super.onError(error);
        }
    }

    /**
     * Enables drawer entries item by item, using the same positions as selectDrawerItem.
     */
    private class PartsDrawerListAdapter extends DrawerListAdapter {
        private PartsDrawerListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        // returns true if the current position of the Adapter is enabled
        @Override
        public boolean isEnabled(int position) {
            switch (position) {
                case 1: // Main Navigation
                    // ShoppingCartActivity.wasCreated is a static flag. When it is set, or when
                    // the activity was opened from the cart, the entries that lead back into the
                    // catalog are disabled.
                    return !(partDetailsModel.isCalledFromCart() || ShoppingCartActivity.wasCreated) &&
                            dataModel.identifiedVehicle != null;
                case 2: // Illustrations
                case 3:
                    return !(partDetailsModel.isCalledFromCart() || ShoppingCartActivity.wasCreated);
                case 4: // Functions
                    return dataModel.identifiedVehicle != null;
                case 5: // shopping cart
                    // The cart entry is enabled only when the cart holds entries of the vehicle's
                    // brand.
                    return ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode());
                default:
                    return true;
            }
        }
    }
}
