/*
 * Shows service-part and wear-part categories as two tabs, at index 0 and 1, kept in step with a
 * ViewPager. On create it either restores both tab models from saved state or, when the model is
 * empty, sends an HTTP request built from the session and the identified vehicle. The task's
 * post-execute step fills the model and only then builds the tab host and pager. Tab clicks move
 * the pager, and page selection moves the tab host and records the current tab in the model.
 * onPause cancels an unfinished request and onResume sends it again.
 */
package com.obnefen.etkamobile.ui.catalog.functions;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.functions.SWPartsCategoriesModel;
import com.obnefen.etkamobile.data.model.catalog.functions.SWPartsCategoriesTabModel;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.SWPartsCategoriesRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsCategoriesResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays service- and wear parts categories inside a tabbed view.
 */
public class SWPartsCategoriesActivity extends BaseActivity
			implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	
	private ViewPager viewPager;
	private TabHost tabHost;
	/**
	 * Holds the two tab models, service at index 0 and wear at index 1, plus the current tab
	 * index. onCreate also assigns it to the base class's dataModel, so both names refer to one
	 * object.
	 */
	private SWPartsCategoriesModel categoriesModel = new SWPartsCategoriesModel();
	private PagerAdapter pagerAdapter;
	/**
	 * Stays null until a request is sent; onPause and onResume read its status to cancel and
	 * resend.
	 */
	private BaseHttpTask dataTask;
	
	/* Tab position indices. */
	private static final int SERVICE_PART_TAB_INDEX = 0;
	private static final int WEAR_PART_TAB_INDEX = 1;

//==============================================================================
// Lifecycle callbacks.
//==============================================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: the base-class fields set below (hasDrawer, identifiedVehicle) then land
		// on the same object as categoriesModel.
		dataModel = categoriesModel;
		dataModel.hasDrawer = true;
		// A state saved before the categories had loaded holds no tabs, and they are requested again.
		if (savedInstanceState != null && savedInstanceState.getSerializable("servicePartsGroup") != null) {
			// Service first, then wear, so the list positions match SERVICE_PART_TAB_INDEX and
			// WEAR_PART_TAB_INDEX.
			categoriesModel.addItem((SWPartsCategoriesTabModel)savedInstanceState.getSerializable("servicePartsGroup"));
			categoriesModel.addItem((SWPartsCategoriesTabModel)savedInstanceState.getSerializable("wearPartsGroup"));
			categoriesModel.currentTab = savedInstanceState.getInt("currentTab");
		}
		// Without this extra, dispatchSWPartsCategoriesTask builds a request but never starts a
		// task.
		if (getIntent().hasExtra("identifiedVehicle")) {
			dataModel.identifiedVehicle = (Vehicle)getIntent().getSerializableExtra("identifiedVehicle");
		}
		// Must come before initialiseTabHost and initializeViewPager, which look up the tab host
		// and pager in this layout.
		setContentView(R.layout.activity_sw_parts_cats);
		if (categoriesModel.isEmpty()) {
			dispatchSWPartsCategoriesTask();
		} else {
			initialiseTabHost();
			initializeViewPager();
			// Restores the saved tab. When it differs from the first tab, the tab listener
			// registered in initialiseTabHost moves the pager to match.
			tabHost.setCurrentTab(categoriesModel.currentTab);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A request that onPause cancelled is sent again.
		if (dataTask != null && dataTask.isCancelled()) {
			dispatchSWPartsCategoriesTask();
		}
	}
	
	@Override
	public void onPause() {
		// Cancels an unfinished request so its post-execute step does not build tabs for an
		// activity that is leaving the screen. onResume sends it again.
		if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
			dataTask.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones onCreate reads back.
		outState.putSerializable("servicePartsGroup", categoriesModel.getItem(SERVICE_PART_TAB_INDEX));
		outState.putSerializable("wearPartsGroup", categoriesModel.getItem(WEAR_PART_TAB_INDEX));
		outState.putInt("currentTab", categoriesModel.currentTab);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void cleanUp() {}
	
//==============================================================================
// Event listeners.
//==============================================================================
	
	@Override
	public void onTabChanged(String tabId) {
		if (viewPager != null) {
			// A tab index is also a page index, because initializeViewPager adds the fragments in
			// the same order as the tabs.
			int selected = tabHost.getCurrentTab();
			viewPager.setCurrentItem(selected);
			// getItem returns the stored fragment instance, so this calls onResume on the page
			// just shown.
			pagerAdapter.getItem(selected).onResume();
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
		// The value stored here is what onSaveInstanceState saves and what the post-execute step
		// restores after a reload.
		categoriesModel.currentTab = position;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// Dismiss software keyboard on page scroll.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 requests no special hide behaviour.
		imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
	}
	
//==============================================================================
// Title, drawer and options menu.
//==============================================================================
	
	@Override
	protected void updateTitle() {
		// A null anywhere in the chain (the action bar or a tab's name list) is only logged, and
		// the title stays as it was.
		try {
			// The first name of the service tab is used only when both tabs exist and that name
			// list is not empty. Otherwise the fixed service-parts string is shown.
			if (categoriesModel.getItem(SERVICE_PART_TAB_INDEX) != null
					&& categoriesModel.getItem(WEAR_PART_TAB_INDEX) != null
					&& !categoriesModel.getItem(SERVICE_PART_TAB_INDEX).getName().isEmpty()) {
				getSupportActionBar().setTitle(categoriesModel.getItem(SERVICE_PART_TAB_INDEX).getName().get(0));
			} else {
				getSupportActionBar().setTitle(R.string.textServiceParts);
			}
		} catch (NullPointerException npe) {
			if (Utils.isLoggingActive(this)) {
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#updateTitle(): " + npe.getMessage());
			}
		}
	}
	
	@Override
	protected void selectDrawerItem(int position) {
		drawerListView.setItemChecked(position, true);
		// Position 4 and any other unlisted position start nothing; the drawer still closes below.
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
		case 5:
			// The activity's toString() is passed as the caller identifier.
			startShoppingCartActivity(toString(), false, dataModel.identifiedVehicle);
			break;
		case 6:
			startAppPreferencesActivity();
			break;
		}
		drawerLayout.closeDrawer(drawerPane);
	}
	
	@Override
	protected void setDrawerAdapter() {
		drawerListView.setAdapter(new FunctionsDrawerListAdapter(getLayoutInflater()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_functions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Utils.isLoggingActive(this)) {
			Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
		}
		switch(item.getItemId()) {
		case(R.id.action_cart):
			// With no cart entries for the vehicle's brand, only a snackbar is shown and the cart
			// is not opened.
			if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode())) {
				Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
			} else {
				startShoppingCartActivity(this.toString(), false, dataModel.identifiedVehicle);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean returnValue = super.onPrepareOptionsMenu(menu);
		// The cart item is refreshed only while the drawer is closed.
		if (dataModel.hasDrawer && !drawerLayout.isDrawerOpen(drawerPane)) {
			setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
		}
		return returnValue;
	}
	
//==============================================================================
// Private and auxiliary methods.
//==============================================================================
	
	/**
	 * Commands a data task for getting SW-Parts categories.
	 */
	private void dispatchSWPartsCategoriesTask() {
		showLoadingAnimation();
		// The endpoint is the session's API base URL with the categories path resource appended.
		String url = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.sw_parts_cats_url);
		SWPartsCategoriesRequest request = new SWPartsCategoriesRequest(url, SessionModel.INSTANCE.getCurrentJsonWebToken(),
				SessionModel.INSTANCE.getCurrentSessionToken(), Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(this));
		// Vehicle data fills the request. With no vehicle, no task is created and dataTask keeps
		// its previous value.
		if (dataModel.identifiedVehicle != null) {
			request.setVin(dataModel.identifiedVehicle.getVin());
			request.setMarket(dataModel.identifiedVehicle.getMarket());
			request.setModelId(String.valueOf(dataModel.identifiedVehicle.getModelId()));
			request.setEpis(String.valueOf(dataModel.identifiedVehicle.getEpis()));
			dataTask = new SWPartsCategoriesTask(request);
			// SERIAL_EXECUTOR runs this task after any earlier task queued on it, one at a time.
			dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}
	
	private void initializeViewPager() {
		// List order defines page order: service at 0, wear at 1.
		List<Fragment> fragmentList = new ArrayList<>();
		Fragment servicePartsFragment = SWPartsCategoriesFragment.newInstance(categoriesModel.getItem(SERVICE_PART_TAB_INDEX),
				dataModel.identifiedVehicle);
		Fragment wearPartsFragment = SWPartsCategoriesFragment.newInstance(categoriesModel.getItem(WEAR_PART_TAB_INDEX),
				dataModel.identifiedVehicle);
		fragmentList.add(servicePartsFragment);
		fragmentList.add(wearPartsFragment);
		pagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragmentList);
		viewPager = super.findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		// Registers this activity so swipes reach onPageSelected and onPageScrollStateChanged.
		viewPager.addOnPageChangeListener(this);
	}
	
	/**
	 * Sets up the tab host with one tab for service parts and one for wear parts.
	 */
	private void initialiseTabHost() {
		tabHost = findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id instead of being hosted
		// by a TabActivity.
		tabHost.setup();
		// Each tab's tag and label are both the first entry of that tab's name list, so an empty
		// list makes get(0) throw.
		addTab(this, tabHost, tabHost.newTabSpec(categoriesModel.getItem(SERVICE_PART_TAB_INDEX).getName().get(0))
				.setIndicator(categoriesModel.getItem(SERVICE_PART_TAB_INDEX).getName().get(0)));
		addTab(this, tabHost, tabHost.newTabSpec(categoriesModel.getItem(WEAR_PART_TAB_INDEX).getName().get(0))
				.setIndicator(categoriesModel.getItem(WEAR_PART_TAB_INDEX).getName().get(0)));
		tabHost.setOnTabChangedListener(this);
		// Below Lollipop, each tab gets the app's own indicator drawable as its background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.etkatheme_tab_indicator_holo);
			}
		}
	}
	
	private static void addTab(SWPartsCategoriesActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
		// Tabs get empty placeholder content; the visible content is the ViewPager.
		tabSpec.setContent(new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}
	
//==============================================================================
// Nested classes.
//==============================================================================
	
	/**
	 * The drawer list adapter.
	 */
	private class FunctionsDrawerListAdapter extends DrawerListAdapter {
		
		public FunctionsDrawerListAdapter(LayoutInflater inflater) {
			super(inflater);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each position.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			boolean value;
			// Positions 2 and 3 are enabled only once the illustration list or illustration pager
			// activity has been created. Position 5 needs a vehicle plus cart entries of its
			// brand, position 4 needs a vehicle, and all other positions are enabled.
			switch (position) {
			case 2:
				value = IllustrationListActivity.wasCreated;
				break;
			case 3:
				value = IllustrationPagerActivity.wasCreated;
				break;
			case 5:
				value = dataModel.identifiedVehicle != null
						&& ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode());
				break;
			case 4:
				value = dataModel.identifiedVehicle != null;
				break;
			default:
				value = true;
			}
			return value;
		}
	}
	
	/**
	 * A fragment pager adapter.
	 */
	public static class PagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Held by reference and returned by position, so getItem always gives the same instance
		 * for a page.
		 */
		private final List<Fragment> fragments;
		
		public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
	/**
	 * Factory for setting up tab spec content.
	 */
	public static class TabFactory implements TabHost.TabContentFactory {
		
		private final Context mContext;
		
		public TabFactory(Context context) {
			mContext = context;
		}
		
		/**
		 * Creates the content for tab specs by returning a View.
		 * 
		 * @param tag the tag of tab.
		 * @return the tab content.
		 */
		@Override
		public View createTabContent(String tag) {
			// A zero-size view, because the tab only acts as a header over the pager.
			View view = new View(mContext);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	}
	
	/**
	 * The user interface data task for getting SW-Parts categories.
	 */
	private class SWPartsCategoriesTask extends BaseHttpTask {

		public SWPartsCategoriesTask(BaseRequest request) {
			super(request, SWPartsCategoriesActivity.this);
		}

		@Override
		protected void additionalPostExecute(BaseResponse response) {
			SWPartsCategoriesResponse partsCategoriesResponse;
			// A failed or null response leaves the model unchanged; the animation is still hidden
			// below.
			if (response != null && "SUCCESS".equals(response.getStatus())) {
				partsCategoriesResponse = (SWPartsCategoriesResponse)response;
				// A response with an empty tab list leaves the current model and views as they
				// were.
				if (!partsCategoriesResponse.getTabs().isEmpty()) {
					// Clearing first means the two additions land at index 0 and 1, matching the
					// tab constants.
					categoriesModel.clearCollection();
					categoriesModel.addItem(new SWPartsCategoriesTabModel(partsCategoriesResponse.getTabs().get(SERVICE_PART_TAB_INDEX)
							.getName(), partsCategoriesResponse.getTabs().get(SERVICE_PART_TAB_INDEX).getTabId()));
					categoriesModel.getItem(SERVICE_PART_TAB_INDEX).setItems(partsCategoriesResponse.getTabs().get(SERVICE_PART_TAB_INDEX)
							.getCategories());
					categoriesModel.addItem(new SWPartsCategoriesTabModel(partsCategoriesResponse.getTabs().get(WEAR_PART_TAB_INDEX)
							.getName(), partsCategoriesResponse.getTabs().get(WEAR_PART_TAB_INDEX).getTabId()));
					categoriesModel.getItem(WEAR_PART_TAB_INDEX).setItems(partsCategoriesResponse.getTabs().get(WEAR_PART_TAB_INDEX)
							.getCategories());
					// The title and views are built from the freshly filled model. currentTab is
					// whatever the model already held, which is the restored value or the field's
					// default.
					updateTitle();
					initialiseTabHost();
					initializeViewPager();
					tabHost.setCurrentTab(categoriesModel.currentTab);
				}
			}
			// Runs for every response, whether it succeeded or failed.
			hideLoadingAnimation();
		}
	}
}
