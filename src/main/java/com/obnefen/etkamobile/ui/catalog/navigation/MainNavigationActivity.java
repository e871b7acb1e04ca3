/*
 * Resolves a VIN or an order number into an identified vehicle and shows that vehicle's catalog
 * navigation in a pager, with a graphic page and a main group page. onCreate picks up the VIN or
 * order number, and onResume starts loading when the shared models hold nothing yet. A value
 * shorter than 17 characters first goes through VinFromOrderNumPuller, which swaps in the resolved
 * VIN and then runs VinTask, while longer values go straight to VinTask. VinTask fills
 * mainGroupModel and graphNavModel and builds the pager; when the server cannot identify the
 * vehicle, it opens a selection dialog whose choice comes back through handleSelectType and
 * re-sends the request. The cleanupModel flag decides whether cleanUp clears the models: a state
 * save turns it off and onResume turns it back on.
 */
package com.obnefen.etkamobile.ui.catalog.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.EpisType;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Market;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Model;
import com.obnefen.etkamobile.data.model.catalog.navigation.GraphNavModel;
import com.obnefen.etkamobile.data.model.catalog.navigation.MainGroup;
import com.obnefen.etkamobile.data.model.catalog.navigation.MainGroupModel;
import com.obnefen.etkamobile.data.model.catalog.navigation.MainNavigationModel;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.VinRequest;
import com.obnefen.etkamobile.data.model.web.VinResponse;
import com.obnefen.etkamobile.data.socketservice.BaseSocketDataPuller;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.catalog.directaccess.SelectTypeDialogFragment;
import com.obnefen.etkamobile.util.HackyViewPager;
import com.obnefen.etkamobile.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This activity displays the main navigation. The main navigation may consist of a main group tree and a graphical navigation.
 */
public class MainNavigationActivity extends BaseActivity
		implements SelectTypeDialogFragment.TypeDialogSelectListener, ViewPager.OnPageChangeListener {

	/**
	 * Kinds of choice the selection dialog can ask for; handleSelectType stores each one in its
	 * own model field, which dispatchVinTask then sends as a URL parameter.
	 */
	public enum SelectType {
		TYPE_MARKET, TYPE_MODEL_ID, TYPE_EPIS
	}

	/**
	 * onSaveInstanceState sets this to false so that a following cleanUp keeps the loaded models;
	 * onResume and restartActivity set it back to true.
	 */
	private boolean cleanupModel = true;
	private HackyViewPager viewPager;
	/**
	 * True only after a VinTask response brought non-empty zones, or when restored from saved
	 * state; it decides whether the pager gets a graphic page at index 0.
	 */
	private boolean hasGraphicNavigation;
	private MainNavigationModel mainNavigationModel;
	private VinTask vinTask;
	private GraphNavModel graphNavModel;
	private MainGroupModel mainGroupModel;

	public MainNavigationActivity() {
		mainNavigationModel = new MainNavigationModel();
		graphNavModel = new GraphNavModel();
		mainGroupModel = new MainGroupModel();
	}

	/**
	 * Fragment order fixes the tab indexes: with graphic navigation, tab 0 is the graphic page and
	 * tab 1 the main groups; without it there is a single page at index 0. A new adapter is built
	 * on each call, both from onResume and after a successful VinTask.
	 */
	private void initializeViewPager() {

		List<Fragment> fragmentList = new ArrayList<>();

		//Create fragment for main group navigation
		Fragment mainGroupFragment = Fragment.instantiate(this, MainGroupFragment.class.getName());

		//Create fragment for graphic navigation if element available
		if (hasGraphicNavigation) {
			Fragment graphNavFragment = Fragment.instantiate(this, GraphNavFragment.class.getName());
			Bundle args = new Bundle();
			// The zones are passed as a Serializable cast of the model's item list, so the list
			// handed over must be serializable at runtime.
			args.putSerializable("graphNavZones", (Serializable) graphNavModel.getItems());
			args.putSerializable("graphNavImageConfig", graphNavModel.getImgConfigs());
			graphNavFragment.setArguments(args);

			fragmentList.add(graphNavFragment);
		}


		Bundle args = new Bundle();
		args.putBoolean("hasGraphNav", hasGraphicNavigation);
		args.putSerializable("mainGroupModel", mainGroupModel);
		mainGroupFragment.setArguments(args);
		fragmentList.add(mainGroupFragment);

		//Initialize pager adapter
		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), fragmentList);

		viewPager = findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(this);
		// With at most two pages, a limit of 1 keeps both fragments created while either one is
		// shown.
		viewPager.setOffscreenPageLimit(1);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Points the base activity's dataModel at this model, so the drawer flag and
		// identifiedVehicle read by the base class are this screen's state.
		this.dataModel = mainNavigationModel;
		dataModel.hasDrawer = true;

		setContentView(R.layout.activity_main_navigiation);

		// Only the VIN or order number, the graphic flag and the selected tab are restored; the
		// models themselves are checked again in onResume and reloaded when empty.
		if (savedInstanceState != null) {
			mainNavigationModel.setVinOrOrderNum(savedInstanceState.getString("vinOrOrderNum"));
			hasGraphicNavigation = savedInstanceState.getBoolean("hasGraphicNavigation");
			mainNavigationModel.setCurrentTab(savedInstanceState.getInt("currentTab"));
		} else if (getIntent().hasExtra("vin")) {
			mainNavigationModel.setVinOrOrderNum(getIntent().getExtras().getString("vin"));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.hasExtra("vin")) {
			String newVin = intent.getExtras().getString("vin");
			// getIntent() still returns the first intent here, so the comparison is against the VIN
			// or order number the screen was last loaded for.
			String oldVin = mainNavigationModel.getDefiniteOrderNum().isEmpty()
					? mainNavigationModel.getVinOrOrderNum() : mainNavigationModel.getDefiniteOrderNum();
			// Example: the screen opened with an order number that was later resolved to a VIN
			// keeps the order number as definiteOrderNum, so sending that same order number again
			// counts as unchanged and nothing reloads.
			if (!newVin.equals(oldVin) ) {
				mainNavigationModel = new MainNavigationModel();
				mainNavigationModel.setVinOrOrderNum(newVin);
				// The old vehicle's pages must not come back in the recreated instance, and the new
				// vehicle decides again whether there is a graphic navigation.
				FragmentTransaction removal = getSupportFragmentManager().beginTransaction();
				for (Fragment fragment : getSupportFragmentManager().getFragments()) {
					removal.remove(fragment);
				}
				removal.commitNowAllowingStateLoss();
				hasGraphicNavigation = false;

				// The replaced model is set before recreate, so the state saved for the new
				// instance already carries the new VIN and the cleared graphic flag.
				recreate();
			}
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void restartActivity() {
		// Forces cleanUp to clear the models even if a state save had switched that off.
		this.cleanupModel = true;
		this.cleanUp();
		super.restartActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();

		invalidateOptionsMenu();

		// Empty main groups and no image config mean nothing has been loaded yet for this vehicle.
		if (mainGroupModel.getSize() == 0 && !graphNavModel.hasImageConfig()) {
			// Example: a 17-character VIN goes straight to the HTTP request, while a 10-character
			// order number is first resolved to a VIN over the socket.
			if (mainNavigationModel.getVinOrOrderNum().length() < 17) {
				dispatchVinFromOrderNumPuller();
			} else {
				dispatchVinTask();
			}

		} else {
			// Models are already filled, so the pager is rebuilt from them and the saved tab is
			// selected again.
			initializeViewPager();
			setFooterLabel();
			viewPager.setCurrentItem(mainNavigationModel.getCurrentTab());
		}
		cleanupModel = true;
	}

	private void dispatchVinFromOrderNumPuller() {
		// SERIAL_EXECUTOR runs queued tasks one at a time, in the order they were submitted.
		new VinFromOrderNumPuller(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void cleanUp() {
		// A running VinTask is always cancelled, but the models are cleared only while
		// cleanupModel is true.
		if (vinTask != null && vinTask.getStatus() != AsyncTask.Status.FINISHED) vinTask.cancel(true);
		if (cleanupModel) {
			mainGroupModel.cleanUp();
			graphNavModel.cleanUp();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_nav, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The cart item is tied to the vehicle's brand only when the drawer is closed and a
		// vehicle is identified; otherwise it gets an empty brand.
		if (dataModel.hasDrawer && !drawerLayout.isDrawerOpen(drawerPane) && dataModel.identifiedVehicle != null) {
			setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
		} else {
			setShoppingCartMenuItem("");
		}

		hideMenuItem(R.id.action_toggle_nav);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
//		handling menu selections
		if (Utils.isLoggingActive(this)) {
			Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
		}
		// action_toggle_nav has no return and falls through into action_search, so both return
		// true. When no vehicle is identified, the empty-cart check is skipped and the cart opens
		// with a null vehicle.
		switch (item.getItemId()) {
			case R.id.action_cart:
				if (dataModel.identifiedVehicle != null && !ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode())) {
					Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
					return true;
				}
				startShoppingCartActivity(this.toString(), false, dataModel.identifiedVehicle);
				return true;
			case R.id.action_toggle_nav:
				toggleNavigationType();
			case R.id.action_search:
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void toggleNavigationType() {
		// Switches between tab indexes 0 and 1, matching the page order built in
		// initializeViewPager.
		if (mainNavigationModel.getCurrentTab() == 0) {
			mainNavigationModel.setCurrentTab(1);
		} else {
			mainNavigationModel.setCurrentTab( 0);
		}
		viewPager.setCurrentItem(mainNavigationModel.getCurrentTab());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("hasGraphicNavigation", hasGraphicNavigation);
		outState.putString("vinOrOrderNum", mainNavigationModel.getVinOrOrderNum());
		outState.putInt("currentTab", mainNavigationModel.getCurrentTab());

		super.onSaveInstanceState(outState);
		// Set after the state is saved so that the models survive a cleanUp that follows the save.
		cleanupModel = false;
	}

	@Override
	protected void updateTitle() {
		setTitle(getResources().getString(R.string.titleMainNav));
	}

	@Override
	protected void setDrawerAdapter() {
		drawerListView.setAdapter(new MainNavigationDrawerListAdapter(getLayoutInflater()));
	}

	@Override
	protected void selectDrawerItem(int position) {
		drawerListView.setItemChecked(position, true);
		// Positions 1 to 3 do nothing here besides checking the row and closing the drawer; the
		// adapter's isEnabled decides which rows can be picked at all.
		switch (position) {
			case 0:
				super.onBackPressed();
				break;
			case 4:
				startFunctionsActivity(dataModel.identifiedVehicle);
				break;
			case 5:
				startShoppingCartActivity(this.toString(), false, dataModel.identifiedVehicle);
				break;
			case 6:
				startAppPreferencesActivity();
				break;
		}
		drawerLayout.closeDrawer(drawerPane);
	}

	/**
	 * Overwrite back pressed event to go back to last graphic navigation image if graphic navigation available or exit activity
	 */
	@Override
	public void onBackPressed() {
		// Each GraphNavFragment is asked in turn until one reports that it handled the press;
		// later fragments are then not asked, and the activity closes only if none handled it.
		boolean handled = false;

		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof GraphNavFragment) {
				if (!handled && ((GraphNavFragment) fragment).backPressedAction()) {
					handled = true;
				}
			}
		}
		if (!handled) super.onBackPressed();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Serves the fixed list given at construction; a position is an index into that list, and the
	 * count is its size.
	 */
	public static class PagerAdapter extends FragmentPagerAdapter {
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
	 * Shows "VIN  /  model  /  year" for the identified vehicle; without a vehicle the footer is
	 * left as it is.
	 */
	private void setFooterLabel() {
		if (dataModel.identifiedVehicle != null) {
			TextView footerLabel = findViewById(R.id.textViewFooter);
			footerLabel.setText(dataModel.identifiedVehicle.getVin() + "  /  " + dataModel.identifiedVehicle.getModel() + "  /  " + dataModel.identifiedVehicle.getYear());
		}
	}

	/**
	 * The first request sends only the VIN. Market, model id and EPIS are added only once the user
	 * has chosen them through the dialog, and earlier choices stay in the model, so they
	 * accumulate across retries. The task is kept in vinTask so cleanUp can cancel it.
	 */
	private void dispatchVinTask() {
		showLoadingAnimation();
		// build the vin request
		String url = SessionModel.INSTANCE.getCompleteApiUrl() + this.getString(R.string.vin_url);
		VinRequest vinRequest = new VinRequest(url, SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(), Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(this));
		vinRequest.setUrlParameter("vin", mainNavigationModel.getVinOrOrderNum());

		if (mainNavigationModel.getSelectedMarket() != null)
			vinRequest.setUrlParameter("market", mainNavigationModel.getSelectedMarket());

		if (mainNavigationModel.getSelectedModelId() != null) {
			vinRequest.setUrlParameter("modelId", mainNavigationModel.getSelectedModelId());
		}

		if (mainNavigationModel.getSelectedEpis() != null)
			vinRequest.setUrlParameter("epis", mainNavigationModel.getSelectedEpis());

		vinTask = new VinTask(vinRequest);
		vinTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void handleSelectType(String chosen, SelectType type) {
		switch (type) {
			case TYPE_EPIS:
				mainNavigationModel.setSelectedEpis(chosen);
				break;
			case TYPE_MARKET:
				mainNavigationModel.setSelectedMarket(chosen);
				break;
			case TYPE_MODEL_ID:
				mainNavigationModel.setSelectedModelId(chosen);
				break;
		}

		dispatchVinTask();
	}

	/**
	 * An open dialog with the same per-type tag is dismissed first, so only one of each type is
	 * shown. names and codes are filled in step, so the same index links a display name to its
	 * code.
	 */
	private void showSelectDialog(VinResponse response, SelectType type) {
		SelectTypeDialogFragment typeDialog;
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("selectDialog" + type.name());
		if (currentFragment != null) {
			((SelectTypeDialogFragment) currentFragment).dismiss();
		}
		typeDialog = new SelectTypeDialogFragment();

		List<String> names = new ArrayList<>();
		List<String> codes = new ArrayList<>();
		switch (type) {
			case TYPE_MARKET:
				for (Market market : response.getMarkets()) {
					names.add(market.getDisplayName());
					codes.add(market.getMarketCode());
				}
				break;
			case TYPE_MODEL_ID:
				for (Model model : response.getModels()) {
					names.add(model.getDisplayName());
					codes.add(model.getModelId());
				}
				break;
			case TYPE_EPIS:
				for (EpisType episType : response.getEpisTypes()) {
					names.add(episType.getEpisName());
					codes.add(episType.getEpisType());
				}
				break;
		}
		typeDialog.setTitle(response.getMessage());
		typeDialog.setAvailableTypes(codes, names, type);
		typeDialog.show(getSupportFragmentManager(), "selectDialog" + type.name());
	}

	@Override
	public void onDestroy() {
		setResult(RESULT_OK);
		super.onDestroy();
	}

	private class MainNavigationDrawerListAdapter extends DrawerListAdapter {
		MainNavigationDrawerListAdapter(LayoutInflater layoutInflater) {
			super(layoutInflater);
		}

		@Override
		public boolean isEnabled(int position) {
			switch (position) {
				case 0:
				case 1:
				case 6:
					return true;
				case 2:
				case 3:
					return false;
				case 4:
					return MainNavigationActivity.this.dataModel.identifiedVehicle != null;
				case 5:
					return MainNavigationActivity.this.dataModel.identifiedVehicle != null && ShoppingCartModel.INSTANCE.hasEntriesOfBrand(MainNavigationActivity.this.dataModel.identifiedVehicle.getBrandCode());
			}
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list consult isEnabled for each row.
			return false;
		}


	}

	private class VinTask extends BaseHttpTask {

		private final String vin;

		public VinTask(BaseRequest request) {
			super(request, MainNavigationActivity.this);
			vin = request.getParams().get("vin");
		}

		@Override
		protected void additionalPostExecute(BaseResponse baseResponse) {
			if (baseResponse != null) {
				VinResponse response = (VinResponse) baseResponse;

				if ("SUCCESS".equals(baseResponse.getStatus())) {
					if (response.isVehicleIdentified()) {
						// The VIN is uppercased before the vehicle is looked up in the response,
						// and the vehicle is also put into the intent extras.
						dataModel.identifiedVehicle = response.getVehicle(mainNavigationModel.getVinOrOrderNum().toUpperCase());
						getIntent().putExtra("identifiedVehicle", dataModel.identifiedVehicle);

						if (response.getMainGroups() != null)
							for (MainGroup group : response.getMainGroups()) {
								mainGroupModel.addItem(group);
							}

						if (response.getZones() != null && !response.getZones().isEmpty()) {
							graphNavModel.setZones(response.getZones());
							hasGraphicNavigation = true;
						}

						if (response.getImageConfig() != null)
							graphNavModel.setImgConfigs(response.getImageConfig());

						mainNavigationModel.setSelectedMarket(null);
						mainNavigationModel.setSelectedModelId(null);
						mainNavigationModel.setSelectedEpis(null);
						// A VIN reached through an order number is not stored here, because the
						// puller has already stored the order number itself.
						if (mainNavigationModel.getDefiniteOrderNum().isEmpty()) {
							Utils.updateVinListOnStorage(mainNavigationModel.getVinOrOrderNum().toUpperCase(), context);
						}
						initializeViewPager();
						invalidateOptionsMenu();
						setFooterLabel();
					} else {
						// Order of asking: EPIS, then market, then model id, each only if not
						// chosen yet. Example: a response listing both EPIS types and markets
						// first shows the EPIS dialog; the market dialog follows on the next
						// response if markets are still listed. With nothing left to ask, it is an
						// error.
						if (response.getEpisTypes() != null && mainNavigationModel.getSelectedEpis() == null) {
							showSelectDialog(response, SelectType.TYPE_EPIS);
						} else if (response.getMarkets() != null && mainNavigationModel.getSelectedMarket() == null) {
							showSelectDialog(response, SelectType.TYPE_MARKET);
						} else if (response.getModels() != null && mainNavigationModel.getSelectedModelId() == null) {
							showSelectDialog(response, SelectType.TYPE_MODEL_ID);
						} else {
							onError();
						}
					}
					// Any info text is reported as user info after either branch, which shows the
					// message without closing the screen.
					if (response.getInfotext() != null && !response.getInfotext().isEmpty()) {
						errorMessage = response.getInfotext();
						errorType = EtkaErrorType.ERROR_USER_INFO_REQUIRED;
						onError();
					}
				}
			}
			hideLoadingAnimation();
		}

		@Override
		protected void onError() {
			if (errorType == EtkaErrorType.ERROR_USER_INFO_REQUIRED) {
				Utils.handleError(MainNavigationActivity.this, errorType, errorMessage, false);
			} else {
				if (errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
					setResult(RESULT_SHOW_MESSAGE, new Intent().putExtra("errorMessage", errorMessage));
					finish();
				} else if (errorType == EtkaErrorType.ERROR_NO_INFORMATION) {
					errorMessage = context.getString(R.string.messageErrorUnknownVin);
					setResult(RESULT_CANCELED, new Intent().putExtra("errorMessage", errorMessage));
					finish();
				} else {
					setResult(RESULT_CANCELED, new Intent().putExtra("errorMessage", errorMessage));
					finish();
				}
			}
			if (Utils.isLoggingActive(MainNavigationActivity.this)) {
				Log.e("com.obnefen.etkamobile", MainNavigationActivity.this.CLASS_LOG_TAG + "#VinTask(): " + errorMessage);
			}
		}
	}

	/**
	 * Asks the socket service with a GetVehicleFromOrder command to turn the current order number
	 * into a VIN, and then hands over to VinTask.
	 */
	public class VinFromOrderNumPuller extends BaseSocketDataPuller {

		/**
		 * Starts empty and collects the text of every Vin element found; it stays empty if the
		 * response contains none.
		 */
		private String vin = "";

		public VinFromOrderNumPuller(Activity activity) {
			super(activity);
			requestType = "GetVehicleFromOrder";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showLoadingAnimation();
		}

		@Override
		protected void completeXmlCommand(Document doc, Element commandElement) {
			// The command carries the current order number as the text of a Vehicle element.
			Element vehicleElement = doc.createElement("Vehicle");
			vehicleElement.setTextContent(mainNavigationModel.getVinOrOrderNum());
			commandElement.appendChild(vehicleElement);
		}

		@Override
		protected EtkaErrorType processInputMessageXML(Element response) {

			// Process the "Response" element--------------------------------------------------------------------------------------
			if ("Response".equals(response.getTagName()) && requestType.equals(response.getAttribute("command"))) {
				// Analyze the children of "Response" element
				NodeList nodelist = response.getChildNodes();
				for (int i = 0; i < nodelist.getLength(); i++) {
					Node node = nodelist.item(i);
					if (node instanceof Element) {
						Element element = (Element) node;
						// Process "Vehicle" tag.----------------------------------------------------------------------------------

						if ("Vehicle".equals(element.getTagName())) {
							parseDataSection(element);
						}
					}
				}
			} else {
				return EtkaErrorType.ERROR_PARSE;
			}

			return EtkaErrorType.ERROR_NONE;
		}

		private void parseDataSection(Element dataSection) {

			// getElementsByTagName finds Vin elements at any depth under the Vehicle element, and
			// their texts are joined with no separator; for example, "AB" and "CD" become "ABCD".
			NodeList vinNodes = dataSection.getElementsByTagName("Vin");

			for (int i = 0; i < vinNodes.getLength(); i++) {

				Node vinNode = vinNodes.item(i);

				if (vinNode.getNodeType() == Node.ELEMENT_NODE) {
					Element vinElement = (Element) vinNode;
					this.vin += vinElement.getTextContent();
				}
			}
		}

		@Override
		protected void additionalPostExecute(EtkaErrorType errorType) {
			hideLoadingAnimation();
			// Nothing further happens on a clean response with an empty VIN, so the screen stays
			// without pages. setDefiniteOrderNum runs while vinOrOrderNum still holds the order
			// number, which is stored to the list before being replaced by the resolved VIN.
			if (errorType == EtkaErrorType.ERROR_NONE && !this.vin.isEmpty()) {
               mainNavigationModel.setDefiniteOrderNum();
				Utils.updateVinListOnStorage(mainNavigationModel.getDefiniteOrderNum().toUpperCase(), MainNavigationActivity.this);
				mainNavigationModel.setVinOrOrderNum(this.vin);
				dispatchVinTask();
			}
		}

		@Override
		protected void onError(EtkaErrorType errorType) {
			// Any socket error closes the screen with RESULT_CANCELED and the unknown-VIN message.
			setResult(Activity.RESULT_CANCELED, new Intent().putExtra("errorMessage", getString(R.string.messageErrorUnknownVin)));
			finish();
		}
	}
}
