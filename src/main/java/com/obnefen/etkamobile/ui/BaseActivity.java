/*
 * Common base for the app's screens. It optionally wraps each screen's layout in a navigation
 * drawer, launches the other screens with fixed request codes, and routes their results back
 * through onActivityResult. It also manages a progress dialog and paired loading/ready layouts,
 * and sets up the search and cart items of the options menu. dataModel is created in onCreate
 * unless a subclass has already assigned it. setContentView then reads dataModel.hasDrawer to
 * decide whether to build the drawer, so that flag must be settled before the layout is set. Every
 * onResume refills the drawer items, restarts the screen when the locale has changed, and checks
 * the login, which either logs in from saved credentials or opens the login screen.
 */
package com.obnefen.etkamobile.ui;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.BaseItem;
import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.PartDetailsModel;
import com.obnefen.etkamobile.data.model.catalog.community.CommunityPicture;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.fittingparts.FittingPartsModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.catalog.illustrationlist.Illustration;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.data.model.web.LoginRequest;
import com.obnefen.etkamobile.data.socketservice.ConnectionChecker;
import com.obnefen.etkamobile.ui.cart.ShoppingCartActivity;
import com.obnefen.etkamobile.ui.catalog.FittingPartsActivity;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.ui.catalog.functions.CustomPartsActivity;
import com.obnefen.etkamobile.ui.catalog.functions.FunctionsActivity;
import com.obnefen.etkamobile.ui.catalog.functions.SWPartsActivity;
import com.obnefen.etkamobile.ui.catalog.functions.SWPartsCategoriesActivity;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;
import com.obnefen.etkamobile.ui.catalog.partDetails.CommunityPicsDetailsActivity;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsActivity;
import com.obnefen.etkamobile.ui.settings.AppPreferencesActivity;
import com.obnefen.etkamobile.ui.settings.LoginActivity;
import com.obnefen.etkamobile.ui.settings.socketservice.EtkaServicesActivity;
import com.obnefen.etkamobile.util.EtkaProgressDialog;
import com.obnefen.etkamobile.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The base activity implements essential functionalities
 * common for all ETKA visible activities.
 */
public abstract class BaseActivity extends AppCompatActivity
		implements SessionModel.LoginDoneListener, ConnectionChecker.ConnectionCheckDoneListener {
	
	/**
	 * Logging interface constants
	 */
	public interface Constants {
		/**
		 * Tag passed as the first argument of every Log call here; the per-instance CLASS_LOG_TAG
		 * is prepended to each message so lines from different screens can be told apart.
		 */
		String LOG = "com.obnefen.etkamobile";
	}
	
	/**
	 * Logcat class tag
	 */
	protected final String CLASS_LOG_TAG = this.toString();
	
	/**
	 * All possible etka error types
	 */
	public enum EtkaErrorType {
		/**
		 * onActivityResult passes ERROR_NO_INFORMATION and ERROR_USER_INFO_REQUIRED to
		 * Utils.handleError when a child screen returns an errorMessage extra.
		 */
		ERROR_NONE,
		ERROR_DEFAULT,
		ERROR_USER_INFO_REQUIRED,
		ERROR_PARSE,
		ERROR_SOCK_NO_DATA,
		ERROR_SOCK_TIMEOUT,
		ERROR_SOCK_NOT_CONNECTED,
		ERROR_SOCK_GENERIC,
		ERROR_TIMEOUT_SERVICE,
		ERROR_SERVICE,
		ERROR_NO_DEFAULT_SERVICE,
		ERROR_INTERNAL_DATA,
		ERROR_MISSING_BRAND_DATA,
		ERROR_NO_INFORMATION,
		ERROR_VERSION,
		ERROR_NO_WIFI,
		ERROR_ESTABLISH_CONNECTION,
		ERROR_NO_VALID_LANGUAGE,
		ERROR_HTTP_CONNECTION,
		ERROR_HTTP_WITH_RESPONSE
	}
	
	/**
	 * Update the drawer background and restart the activity if the theme has changed
	 */
	protected void updateTheme(boolean isDarkTheme) {
		
		// Update drawer
		if (dataModel.hasDrawer) {
			// The background follows the theme currently in dataModel, not the requested one; when
			// the two differ, the restart below recreates the screen anyway.
			if (dataModel.isThemeDark) {
				drawerListView.setBackgroundColor(getResources().getColor(R.color.background_material_dark));
			} else {
				drawerListView.setBackgroundColor(getResources().getColor(R.color.background_material_light));
			}
		}
		
		// Restart only on a real change, e.g. current light (false) and requested dark (true)
		// restarts, while true and true keeps the screen as is.
		if (isDarkTheme != dataModel.isThemeDark) {
			restartActivity();
		}
	}
	
	// ----------------  Interface functions implementation  -----------------------------------------
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass runs first so that fragments and other superclass handling still receive
		// the result before the request code is routed here.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case CODE_SPEECH_INPUT: {
				// txtSpeechInput is set by promptSpeechInput; only the first candidate of the
				// recognizer's list is written, and the field is then cleared so a later result
				// cannot reach a stale view.
				if (resultCode == RESULT_OK && null != data && null != txtSpeechInput) {
					ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					txtSpeechInput.setText(result.get(0));
					txtSpeechInput = null;
				}
				break;
			}
			
			case CODE_ILLUSTRATION:
			case CODE_ILLUSTRATION_LIST: {
				// Both illustration screens share this handling: a cancel that carries an
				// errorMessage extra is shown as an ERROR_NO_INFORMATION message.
				if (resultCode == RESULT_CANCELED && null != data && data.hasExtra("errorMessage")) {
					Utils.handleError(this, EtkaErrorType.ERROR_NO_INFORMATION, data.getStringExtra("errorMessage"), false);
				}
				break;
			}
			
			case CODE_LOGIN: {
				if (resultCode == RESULT_CANCELED) {
					// The flag records on dataModel that the user backed out of the login screen;
					// a successful login instead starts the session handler.
					dataModel.loginCancelled = true;
				} else if (resultCode == RESULT_OK) {
					SessionModel.INSTANCE.startSessionHandler();
				}
				break;
			}
			
			case CODE_VIN: {
				// A result without data is ignored for every result code of the navigation screen.
				if (data != null) {
					switch (resultCode) {
						
						case RESULT_CANCELED: {
							if (data.hasExtra("errorMessage")) {
								Utils.handleError(this, EtkaErrorType.ERROR_NO_INFORMATION, data.getStringExtra("errorMessage"), false);
							}
							break;
						}
						
						// RESULT_SHOW_MESSAGE is 2, distinct from the platform's RESULT_OK (-1)
						// and RESULT_CANCELED (0), so the child can ask for a user-information
						// message without signalling success or cancel.
						case RESULT_SHOW_MESSAGE: {
							if (data.hasExtra("errorMessage")) {
								Utils.handleError(this, EtkaErrorType.ERROR_USER_INFO_REQUIRED, data.getStringExtra("errorMessage"), false);
							}
							break;
						}
					}
				}
				break;
			}
			
			case CODE_FITTING: {
				if (resultCode == RESULT_OK) {
					// A successful fitting-parts result is confirmed with a long snackbar on the
					// content root; a period is appended to the string resource.
					Utils.snackLong(getString(R.string.messageAddedToCart) + ".", findViewById(android.R.id.content));
				}
				break;
			}
		}
	}
	
	// -------------  Start activity functions  -----------------------------------------------------
	
	protected void startDirectAccessActivity() {
		Intent direct = new Intent(this, DirectAccessActivity.class);
		// CLEAR_TOP with SINGLE_TOP removes the screens above an existing instance and hands the
		// intent to that instance instead of creating a new one.
		direct.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(direct);
	}
	
	public void startLoginActivity() {
		Intent login = new Intent(this, LoginActivity.class);
		login.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Started for a result so that the CODE_LOGIN branch of onActivityResult sees the cancel
		// or success.
		startActivityForResult(login, CODE_LOGIN);
	}
	
	protected void startMainNavigationActivity(String vin) {
		Intent main = new Intent(this, MainNavigationActivity.class);
		main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The VIN travels as the "vin" extra; any message the navigation screen sends back is
		// handled under CODE_VIN.
		main.putExtra("vin", vin);
		startActivityForResult(main, CODE_VIN);
	}
	
	public void startMainNavigationActivityRestored() {
		Intent main = new Intent(this, MainNavigationActivity.class);
		// The restored variants carry no extras, only flags; addFlags keeps any flags already set,
		// and an existing instance in the task is brought forward rather than created anew.
		main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(main, CODE_VIN);
	}
	
	public void startIllustrationListActivity(int mainGroupType, String mainGroupName, Vehicle vehicle) {
		Intent illList = new Intent(this, IllustrationListActivity.class);
		// These extra keys form the contract with the receiving screen, so renaming one here
		// without changing the reader loses the value.
		illList.putExtra("identifiedVehicle", vehicle);
		illList.putExtra("mainGroupName", mainGroupName);
		illList.putExtra("mainGroupType", mainGroupType);
		startActivityForResult(illList, CODE_ILLUSTRATION_LIST);
	}
	
	public void startIllustrationListActivityRestored() {
		Intent illList = new Intent(this, IllustrationListActivity.class);
		illList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(illList, CODE_ILLUSTRATION_LIST);
	}
	
	/**
	 * Same target as the main-group variant, but fed from the graphical navigation: a description,
	 * a list of category names and a type replace the main-group fields.
	 */
	public void startIllustrationListActivityFromGraphNav(String graphNavCatDesc, ArrayList<String> graphNavCatName, String graphNavCatType, Vehicle vehicle) {
		Intent illList = new Intent(this, IllustrationListActivity.class);
		illList.putExtra("identifiedVehicle", vehicle);
		illList.putExtra("graphNavCatDesc", graphNavCatDesc);
		illList.putStringArrayListExtra("graphNavCatName", graphNavCatName);
		illList.putExtra("graphNavCatType", graphNavCatType);
		startActivityForResult(illList, CODE_ILLUSTRATION_LIST);
	}
	
	public void startIllustrationActivityRestored() {
		Intent illustrationPager = new Intent(this, IllustrationPagerActivity.class);
		illustrationPager.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(illustrationPager, CODE_ILLUSTRATION);
	}
	
	protected void startIllustrationActivity(int selectedBtIndex, String searchPattern, Vehicle identifiedVehicle, List<Illustration> illustrationList) {
		// A negative index means no illustration is selected, and the call then does nothing.
		if (selectedBtIndex > -1) {
			Intent illustrationPager = new Intent(this, IllustrationPagerActivity.class);
			// The cast throws ClassCastException if the runtime list type is not Serializable; an
			// ArrayList passes.
			illustrationPager.putExtra("btList", (Serializable) illustrationList);
			illustrationPager.putExtra("selectedBtIndex", selectedBtIndex);
			illustrationPager.putExtra("searchPattern", searchPattern);
			illustrationPager.putExtra("identifiedVehicle", identifiedVehicle);
			startActivityForResult(illustrationPager, CODE_ILLUSTRATION);
		}
	}
	
	public void startFittingPartsActivity(Vehicle vehicle, FittingPartsModel model) {
		Intent fittingParts = new Intent(this, FittingPartsActivity.class);
		fittingParts.putExtra("identifiedVehicle", vehicle);
		fittingParts.putExtra("fittingPartsModel", model);
		// Started for a result so that a RESULT_OK from the fitting screen triggers the
		// added-to-cart snackbar.
		startActivityForResult(fittingParts, CODE_FITTING);
	}
	
	public void startPartDetailsActivity(Position part, Vehicle identifiedVehicle, String searchPattern) {
		Intent partsDetails = new Intent(this, PartDetailsActivity.class);
		partsDetails.putExtra("part", part);
		partsDetails.putExtra("identifiedVehicle", identifiedVehicle);
		partsDetails.putExtra("searchPattern", searchPattern);
		// SINGLE_TOP alone reuses the details screen only when it is already on top of the task;
		// otherwise a new instance is stacked.
		partsDetails.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(partsDetails);
	}
	
	/**
	 * invoked from FittingPartsActivity to open the Parts details Activity for a selected fitting part
	 */
	public void startPartDetailsActivityFromFittingParts(Position part, Vehicle identifiedVehicle) {
		Intent partsDetails = new Intent(this, PartDetailsActivity.class);
		partsDetails.putExtra("part", part);
		partsDetails.putExtra("identifiedVehicle", identifiedVehicle);
		// An empty search pattern plus the calledFromFittingParts flag tells the details screen
		// where it was opened from.
		partsDetails.putExtra("searchPattern", "");
		partsDetails.putExtra("calledFromFittingParts", true);
		startActivity(partsDetails);
	}
	
	/**
	 * invoked from CustomPartsActivity to open the Parts details Activity for a selected parts type
	 */
	public void startPartDetailsActivityFromCustomParts(Position part, Vehicle identifiedVehicle) {
		Intent partsDetails = new Intent(this, PartDetailsActivity.class);
		partsDetails.putExtra("part", part);
		partsDetails.putExtra("identifiedVehicle", identifiedVehicle);
		partsDetails.putExtra("searchPattern", "");
		partsDetails.putExtra("calledFromCustomParts", true);
		partsDetails.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(partsDetails);
	}
	
	/**
	 * invoked from ShoppingCart to open the Parts details Activity for ShoppingCartEntry
	 */
	public void startPartDetailsActivity(ShoppingCartEntry part, Vehicle identifiedVehicle, String searchPattern) {
		Intent partsDetails = new Intent(this, PartDetailsActivity.class);
		// A cart entry is passed only as its database ID, not as a Position, and calledFromCart
		// marks that origin.
		partsDetails.putExtra("dataBaseID", part.getDataBaseID());
		partsDetails.putExtra("calledFromCart", true);
		partsDetails.putExtra("identifiedVehicle", identifiedVehicle);
		partsDetails.putExtra("searchPattern", searchPattern);
		partsDetails.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(partsDetails);
	}
	
	protected void startShoppingCartActivity(String activityNameFrom, boolean calledFromSearch, Vehicle identifiedVehicle) {
		// With an empty cart the method shows a short snackbar and does not navigate.
		if (!ShoppingCartModel.INSTANCE.isEmpty()) {
			Intent shopping = new Intent(this, ShoppingCartActivity.class);
			shopping.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shopping.putExtra("calledFrom", activityNameFrom);
			shopping.putExtra("calledFromSearch", calledFromSearch);
			// The vehicle extra is added only when a vehicle is known, so the cart screen must
			// cope without it.
			if (identifiedVehicle != null) {
				shopping.putExtra("identifiedVehicle", identifiedVehicle);
			}
			shopping.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(shopping);
		} else {
			Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
		}
	}
	
	public void startCommunityPicsDetailsActivity(List<CommunityPicture> commPictures, int position, PartDetailsModel itemData, String uploadUrl) {
		Intent communityDetails = new Intent(this, CommunityPicsDetailsActivity.class);
		communityDetails.putExtra("CommunityPictureList", (Serializable) commPictures);
		communityDetails.putExtra("index", position);
		communityDetails.putExtra("PartDetailsModel", itemData);
		communityDetails.putExtra("uploadUrl", uploadUrl);
		// REORDER_TO_FRONT moves an existing instance of the picture details screen to the front
		// instead of starting another.
		communityDetails.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(communityDetails, CODE_COMMUNITY_DETAILS);
	}
	
	public void startAppPreferencesActivity() {
		Intent appPreferences = new Intent(this, AppPreferencesActivity.class);
		// An existing preferences screen in the task is moved to the front rather than duplicated.
		appPreferences.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(appPreferences);
	}
	
	protected void startEtkaServicesActivity() {
		Intent intentGeneralServices = new Intent(this, EtkaServicesActivity.class);
		intentGeneralServices.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentGeneralServices.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intentGeneralServices);
	}
	
	protected void startFunctionsActivity(Vehicle identifiedVehicle) {
		Intent functionsActivity = new Intent(this, FunctionsActivity.class);
		functionsActivity.putExtra("identifiedVehicle", identifiedVehicle);
		// CLEAR_TOP removes any screens above an existing functions screen in the task before it
		// receives the intent.
		functionsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(functionsActivity);
	}
	
	protected void startSWPartsGroupsActivity(Vehicle identifiedVehicle) {
		Intent swPartsCategories = new Intent(this, SWPartsCategoriesActivity.class);
		swPartsCategories.putExtra("identifiedVehicle", identifiedVehicle);
		swPartsCategories.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(swPartsCategories);
	}
	
	public void startSWPartsActivity(String groupName, String groupTabId, String tabName, Vehicle identifiedVehicle) {
		Intent swParts = new Intent(this, SWPartsActivity.class);
		swParts.putExtra("identifiedVehicle", identifiedVehicle);
		swParts.putExtra("categoryName", tabName);
		swParts.putExtra("categoryType", groupName);
		swParts.putExtra("categoryTabId", groupTabId);
		// The tab name is sent as categoryName and the group name as categoryType, so the argument
		// order differs from the key names.
		swParts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(swParts);
	}
	
	protected void startCustomPartsActivity(Vehicle identifiedVehicle) {
		Intent customParts = new Intent(this, CustomPartsActivity.class);
		customParts.putExtra("identifiedVehicle", identifiedVehicle);
		customParts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(customParts);
	}
	
	// ------------------------ Drawer implementation ------------------------------------------------------
	
	protected DrawerLayout drawerLayout;
	
	protected RelativeLayout drawerPane;
	
	protected ActionBarDrawerToggle drawerToggle;
	
	protected ListView drawerListView;
	
	/**
	 * Drawer row holding a title and its icon; the bitmap is stored as PNG bytes through
	 * BaseItem's image field.
	 */
	@SuppressWarnings("unused")
	public static class DrawerItem extends BaseItem {
		
		/**
		 * PNG is lossless, so Bitmap.compress ignores this quality hint for that format.
		 */
		private static final int BITMAP_QUALITY_LEVEL = 100;
		
		public DrawerItem(String name, Bitmap imgBitmap) {
			super(name, "", null, false);
			
			// Convert Bitmap to byte array
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bytes are decoded back into a bitmap by the adapter every time a row is bound.
			imgBitmap.compress(Bitmap.CompressFormat.PNG, BITMAP_QUALITY_LEVEL, stream);
			setImage(stream.toByteArray());
		}
	}
	
	/**
	 * Created empty in setupDrawer and refilled in every onResume; the adapter reads this live
	 * list directly.
	 */
	private List<DrawerItem> drawerItems;
	
	/**
	 * Drawer list adapter
	 */
	public class DrawerListAdapter extends BaseAdapter {
		
		private final LayoutInflater inflater;
		
		public DrawerListAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		@Override
		public int getCount() {
			// Reads the outer activity's list, so the adapter depends on setupDrawer having
			// created it.
			return drawerItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the row title as a String, not the DrawerItem itself.
			return drawerItems.get(position).getName();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			if (convertView == null) {
				// Rows are inflated without a parent; recycled rows reuse their ViewHolder through
				// the view tag.
				convertView = inflater.inflate(R.layout.rowlayout_drawer, null);
				
				// Set up ViewHolder for fast UI access
				viewHolder = new ViewHolder();
				viewHolder.image = convertView.findViewById(R.id.imageViewDrawerItem);
				viewHolder.text = convertView.findViewById(R.id.textViewDrawerItem);
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Decodes the stored PNG bytes on every bind.
			viewHolder.image.setImageBitmap(Utils.getImageBitmap(drawerItems.get(position).getImage()));
			
			// BaseAdapter's isEnabled returns true unless overridden, so rows are fully opaque by
			// default and disabled rows fade to 20% alpha.
			if (isEnabled(position)) {
				viewHolder.text.setAlpha(1);
				viewHolder.image.setAlpha((float) 1);
			} else {
				viewHolder.text.setAlpha((float) 0.2);
				viewHolder.image.setAlpha((float) 0.2);
			}
			
			viewHolder.text.setText(drawerItems.get(position).getName());
			return convertView;
		}
		
		private class ViewHolder {
			ImageView image;
			TextView text;
		}
	}
	
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The clicked row's position is passed to the subclass; the screen itself decides what
			// each entry does.
			selectDrawerItem(position);
		}
	}
	
	/**
	 * Positions follow the order built in setDrawerItems: 0 direct access, 1 main navigation, 2
	 * illustrations, 3 parts, 4 functions, 5 cart, 6 preferences.
	 */
	protected abstract void selectDrawerItem(int position);
	
	protected void setDrawerAdapter() {
		// Protected so a subclass can install its own adapter; a fresh DrawerListAdapter reads
		// drawerItems.
		drawerListView.setAdapter(new DrawerListAdapter(getLayoutInflater()));
	}
	
	/**
	 * Notify the drawer adapter that its data has changed
	 */
	private void updateDrawerAdapter() {
		((BaseAdapter) drawerListView.getAdapter()).notifyDataSetChanged();
	}
	
	private void setDrawerItems() {
		// Clearing first keeps repeated onResume calls from duplicating rows, and re-reading the
		// strings picks up a changed language.
		drawerItems.clear();
		List<String> items = new ArrayList<>();
		items.add(getString(R.string.titleDirectAccessActivity));
		items.add(getString(R.string.titleMainNav));
		items.add(getString(R.string.titleIllustrationActivity));
		items.add(getString(R.string.titlePartsActivity));
		items.add(getString(R.string.titleFunctions));
		items.add(getString(R.string.titleShoppingCartActivity));
		items.add(getString(R.string.titleAppPreferences));
		
		// Icons are matched to titles by index, so a new title needs an icon at the same position
		// or icons.get throws in the loop below.
		List<Bitmap> icons = new ArrayList<>();
		Resources res = getResources();
		icons.add(Utils.getBitmapFromVectorDrawable(this, R.drawable.ic_home_black_24dp));
		icons.add(Utils.getBitmapFromVectorDrawable(this, R.drawable.ic_directions_car_black_24dp));
		icons.add(Utils.getBitmapFromVectorDrawable(this, R.drawable.ic_view_module_black_24dp));
		// These two icons are raster resources decoded directly; the others are vector drawables
		// rendered to bitmaps by Utils.
		icons.add(BitmapFactory.decodeResource(res, R.drawable.ic_action_piston));
		icons.add(BitmapFactory.decodeResource(res, R.drawable.ic_action_dashboard));
		icons.add(Utils.getBitmapFromVectorDrawable(this, R.drawable.ic_shopping_cart_dark_24dp));
		icons.add(Utils.getBitmapFromVectorDrawable(this, R.drawable.ic_settings_24dp));
		
		for (int i = 0; i < items.size(); i++) {
			drawerItems.add(new DrawerItem(items.get(i), icons.get(i)));
		}
	}
	
	private void setupDrawer(int activityContent) {
		// The drawer layout becomes the root view, and the screen's own layout is inflated into
		// its content_frame and attached there.
		drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.navigation_drawer, null);
		FrameLayout frameLayout = drawerLayout.findViewById(R.id.content_frame);
		
		// Add the activity's layout to the FrameLayout
		getLayoutInflater().inflate(activityContent, frameLayout, true);
		
		// Add the drawer menu to be included in every activity
		drawerPane = drawerLayout.findViewById(R.id.drawerPane);
		
		// The list starts empty, so the drawer shows no rows until onResume fills it.
		drawerItems = new ArrayList<>();
		
		// Drawer handling
		drawerListView = drawerLayout.findViewById(R.id.drawerList);
		setDrawerAdapter();
		drawerListView.setOnItemClickListener(new DrawerItemClickListener());
		
		// Create custom hamburger button with toggle transitions
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.textDrawerClose,
				R.string.textDrawerOpen) {
			
			// Every drag or settle event hides the keyboard and refreshes the user profile header
			// and the rows, so the drawer shows current login and brand data when opened.
			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
				hideSoftKeyBoard();
				updateUserProfileView();
				updateDrawerAdapter();
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				hideSoftKeyBoard();
			}
			
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Rebuilding the menu runs onPrepareOptionsMenu, which restores the action items
				// after the drawer closes.
				invalidateOptionsMenu();     // Refresh options menu
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Rebuilding the menu runs onPrepareOptionsMenu, which hides the action items
				// while the drawer is open.
				invalidateOptionsMenu();     // Refresh options menu
			}
		};
		
		// The toggle is registered as a drawer listener so the hamburger icon animates, and
		// syncState matches the icon to the drawer's current state.
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}
	
	/**
	 * Utility method for hiding the soft keyboard
	 */
	public void hideSoftKeyBoard() {
		// The window token of the focused view is needed to hide the keyboard, so nothing happens
		// when no view has focus.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null && inputMethodManager != null) {
			// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void showSoftKeyBoard() {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null && keyboard != null) {
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
			keyboard.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * Fills the drawer header: when logged in it shows the backend URL, account and user;
	 * otherwise it shows a no-connection message and blank fields. The brand logo is refreshed in
	 * both cases.
	 */
	private void updateUserProfileView() {
		// Update user profile fields
		ImageView userAvatar = drawerPane.findViewById(R.id.avatar);
		TextView userWebService = drawerPane.findViewById(R.id.service);
		TextView userAccount = drawerPane.findViewById(R.id.editTextAccount);
		TextView userView = drawerPane.findViewById(R.id.user);
		
		if (SessionModel.INSTANCE.isLogged()) {
			userWebService.setText(SessionModel.INSTANCE.getCompleteBackendUrl());
			userAccount.setText(SessionModel.INSTANCE.getAccount());
			userView.setText(SessionModel.INSTANCE.getUsername());
		} else {
			userWebService.setText(getString(R.string.messageErrorNoConnection));
			userAccount.setText("");
			userView.setText("");
		}
		setBrandLogo(userAvatar);
	}
	
	/**
	 * Set the current's vehicle brand logo
	 *
	 * @param imageView the image view to modify
	 */
	protected void setBrandLogo(ImageView imageView) {
		// Without an identified vehicle the image view is left unchanged.
		if (dataModel != null && dataModel.identifiedVehicle != null) {
			
			// Update vehicle image
			this.invalidateOptionsMenu();
			int brand = dataModel.identifiedVehicle.getBrand();
			// Looks up the logo for the vehicle's brand number in the session cache and falls back
			// to the round launcher icon when none is cached.
			if (SessionModel.INSTANCE.getLogoBitmap(brand) != null) {
				imageView.setImageBitmap(SessionModel.INSTANCE.getLogoBitmap(brand));
			} else {
				imageView.setImageResource(R.mipmap.ic_launcher_round);
			}
		}
	}
	
	// -----------------------  Progress dialog utilities  -------------------------------------------------
	
	/**
	 * Update progress dialog message
	 *
	 * @param message the message
	 */
	public void setProgressDialogText(String message) {
		// Does nothing when no dialog is currently shown through showProgressDialog.
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		}
	}
	
	
	/**
	 * Show the default style ETKA progress dialog
	 * with a custom message
	 *
	 * @param message the dialog message
	 */
	public void showProgressDialog(String message) {
		// Each call creates a new dialog and keeps a reference only to it; the setter methods and
		// dismissProgressDialog act on this newest one.
		progressDialog = new EtkaProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	public void setProgressDialogOnCancelListener(DialogInterface.OnCancelListener listener) {
		if (progressDialog != null) {
			progressDialog.setOnCancelListener(listener);
		}
	}
	
	public void dismissProgressDialog() {
		try {
			// Any exception from dismissing, e.g. when the window is already gone, is logged
			// instead of crashing the screen.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			if (Utils.isLoggingActive(this)) {
				Log.e(Constants.LOG, CLASS_LOG_TAG + "#dismissProgressDialog(): " + e.getMessage());
			}
		} finally {
			// Always cleared, so later setter calls become no-ops and a second dismiss does
			// nothing.
			progressDialog = null;
		}
	}
	
	public void setProgressDlgCancelable(boolean cancelable) {
		if (progressDialog != null) {
			progressDialog.setCancelable(cancelable);
		}
	}
	
	
	// ------------  User interface methods  --------------------------------------------------------------
	/**
	 * Update the activity title
	 */
	protected abstract void updateTitle();
	
	/**
	 * Show the loading animation
	 */
	protected void showLoadingAnimation() {
		// Both layouts are optional: without layoutPageLoading nothing changes, and
		// layoutPageReady is hidden only if present.
		ViewGroup vgLoading = findViewById(R.id.layoutPageLoading);
		ViewGroup vgStarted = findViewById(R.id.layoutPageReady);
		if (vgLoading != null) {
			vgLoading.setVisibility(View.VISIBLE);
			if (vgStarted != null) {
				vgStarted.setVisibility(View.GONE);
			}
			
			// The loading layout must contain a progress view, whose spinner is tinted dark gray
			// by multiplying its colors.
			ProgressBar progress = vgLoading.findViewById(R.id.progress);
			progress.getIndeterminateDrawable().setColorFilter(
					getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray),
					PorterDuff.Mode.MULTIPLY);
		}
	}
	
	/**
	 * Hide the loading animation and display the main layout
	 */
	protected void hideLoadingAnimation() {
		if (Utils.isLoggingActive(this)) {
			Log.d(Constants.LOG, CLASS_LOG_TAG + "#hideLoadingAnimation()");
		}
		
		ViewGroup vgLoading = findViewById(R.id.layoutPageLoading);
		ViewGroup vgStarted = findViewById(R.id.layoutPageReady);
		if (vgLoading != null) {
			vgLoading.setVisibility(View.GONE);
			if (vgStarted != null) {
				vgStarted.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reuses the intent that started the screen, so its extras survive; finishing first and then
	 * starting with CLEAR_TOP replaces the old instance.
	 */
	protected void restartActivity() {
		Intent myIntent = getIntent();
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(myIntent);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// The drawer is built and its header filled before the drawer root is handed to the
		// superclass as the content view.
		if (dataModel.hasDrawer) {
			// Wrap the activity layout into the navigation drawer
			setupDrawer(layoutResID);
			updateUserProfileView();
			super.setContentView(drawerLayout);
		} else {
			super.setContentView(layoutResID);
		}
	}
	
	// ----------------  Activity lifecycle functions  ----------------------------------------------------
	
	protected Toolbar toolbar;
	
	protected abstract void cleanUp();
	
	/**
	 * Activity state data
	 */
	public BaseModel dataModel;
	
	private EtkaProgressDialog progressDialog;
	
	/**
	 * Activity result and request codes
	 */
	protected final static int RESULT_SHOW_MESSAGE = 2;
	
	/**
	 * Request codes for photo capture and gallery selection; onActivityResult here does not handle
	 * them.
	 */
	protected static final int REQUEST_TAKE_PHOTO = 185;
	protected static final int REQUEST_GALLERY_PHOTO = 186;
	
	/**
	 * Utility method for converting an integer
	 * back to its corresponding ErrorType
	 *
	 * @param id the Integer ID to convert
	 * @return the error type matching the id,
	 * or ERROR_NONE if no match
	 */
	@SuppressWarnings("unused")
	private EtkaErrorType errorTypeFromInteger(int id) {

		if (id == EtkaErrorType.ERROR_NO_INFORMATION.ordinal()) {
			return EtkaErrorType.ERROR_NO_INFORMATION;
		}
		return EtkaErrorType.ERROR_NONE;
	}

	/**
	 * Activity request codes
	 */
	protected static final int CODE_SPEECH_INPUT = 40;
	protected static final int CODE_ILLUSTRATION = 60;
	protected static final int CODE_ILLUSTRATION_LIST = 70;
	protected static final int CODE_LOGIN = 80;
	protected static final int CODE_VIN = 90;
	protected static final int CODE_FITTING = 100;
	protected static final int CODE_COMMUNITY_DETAILS = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Installs the app crash handler for the whole process on each screen creation.
		Thread.setDefaultUncaughtExceptionHandler(Utils.getAppCrashHandler(this));

		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onCreate()");
		}
		
		// Subclass field initializers run before onCreate, so a model they assign is kept;
		// otherwise an empty anonymous BaseModel is used.
		if (dataModel == null) {
			dataModel = new BaseModel() {};
		}

		// Applies the stored language before super.onCreate so that the resources used from then
		// on follow it.
		Language.setFromPreference(this, "language");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onResume()");
		}
		
		super.onResume();
		
		// The screen's layout must contain a support_toolbar view, which becomes the action bar.
		toolbar = findViewById(R.id.support_toolbar);
		
		// Navigation drawer configuration
		setSupportActionBar(toolbar);
		
		if (dataModel.hasDrawer) {
			// Populate the drawer items
			setDrawerItems();
			
			try {
				// Screens without an action bar cause a NullPointerException here; it is logged
				// and the drawer still works through its own toggle.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			} catch (NullPointerException e) {
				if (Utils.isLoggingActive(this)) {
					Log.e(Constants.LOG, CLASS_LOG_TAG + "#setDisplayHomeAsUpEnabled(): " + e.getMessage());
				}
			}
			// Syncs the hamburger icon with the drawer state after the action bar has been set.
			drawerToggle.syncState();
		}
		
		// Reload the activity if the locale has changed
		if (dataModel.currentLocale == null) {
			dataModel.currentLocale = Language.getCurrentLocale();
		} else if (!dataModel.currentLocale.equals(Language.getCurrentLocale())) {
			dataModel.currentLocale = Language.getCurrentLocale();
			restartActivity();
		}
		
		// The title and login check run on every resume, so returning from the login screen
		// retries the session.
		updateTitle();
		checkLogin();
	}

	@Override
	protected void onStart() {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onStart()");
		}
		super.onStart();

		// Forces the options menu to be rebuilt each time the screen becomes visible.
		invalidateOptionsMenu();
	}
	
	private void checkSocketConnectionAlive() {
		if (EtkaServicesModel.INSTANCE.isConnected()) {
			new ConnectionChecker(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Socket[0]);
		}
	}
	
	@Override
	protected void onPause() {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onPause()");
		}
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onBackPressed()");
		}
		
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Sync the toggle state after onRestoreInstanceState has occurred.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onPostCreate()");
		}
		super.onPostCreate(savedInstanceState);
		
		// Syncs the toggle after the saved state has been restored, since the drawer may reopen
		// during restore.
		if (dataModel.hasDrawer) {
			drawerToggle.syncState();
		}
	}
	
	@Override
	public void onDestroy() {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onDestroy()");
		}
		// Subclass cleanup runs first, then any progress dialog and other pending dialogs are
		// closed before the activity is destroyed.
		cleanUp();
		dismissProgressDialog();
		Utils.cancelRemainingDialog(this);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onConfigurationChanged()");
		}
		
		// The stored language is applied again before the superclass handles the change, so a
		// rotation keeps the chosen language.
		Language.setFromPreference(this, "language");
		super.onConfigurationChanged(newConfig);
		
		if (dataModel.hasDrawer) {
			// The toggle adapts its icon to the new configuration.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onOptionsItemSelected()");
		}
		
		// The home button toggles the drawer only on drawer screens; false is always returned, so
		// the selection is never marked as consumed here.
		if (item.getItemId() == android.R.id.home) {
			if (dataModel.hasDrawer) {
				// Implement the toggle behaviour when pressing the application icon
				if (drawerLayout.isDrawerOpen(drawerPane)) {
					drawerLayout.closeDrawer(drawerPane);
				} else {
					drawerLayout.openDrawer(drawerPane);
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Main Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onCreateOptionsMenu()");
		}
		
		// Associate searchable configuration with the SearchView
		if (menu.findItem(R.id.action_search) != null) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
			// Links the search view to the searchable configuration declared for this component
			// and keeps it expanded.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);

			// On click the current vehicle is packed into the app search data, which travels with
			// the query to the searchable activity.
			searchView.setOnSearchClickListener(view -> {
				Bundle bundle = new Bundle();
				bundle.putSerializable("identifiedVehicle", dataModel.identifiedVehicle);
				searchView.setAppSearchData(bundle);
			});

			SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String query) {
					// Returning false from both callbacks leaves typing and submission to the
					// SearchView's default behaviour.
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			};
			searchView.setOnQueryTextListener(queryListener);
		}
		
		// Stored for hideMenuItem, showMenuItem and setShoppingCartMenuItem, which all do nothing
		// until a menu exists.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	/*********************************************
	 * Options menu
	 *********************************************/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onPrepareOptionsMenu()");
		}
		
		// While the drawer is open, every toolbar action is hidden; they reappear when the menu is
		// rebuilt after closing.
		if (dataModel.hasDrawer && drawerLayout.isDrawerOpen(drawerPane)) {
			hideMenuItem(R.id.action_refresh);
			hideMenuItem(R.id.action_search);
			hideMenuItem(R.id.action_cart);
			hideMenuItem(R.id.action_discard);
			hideMenuItem(R.id.action_showList);
			hideMenuItem(R.id.action_fitting_parts);
			hideMenuItem(R.id.action_add_picture);
		}
		
		// Set the search hint and limit the query length
		MenuItem item = menu.findItem(R.id.action_search);
		if (item != null) {
			SearchView sv = (SearchView) MenuItemCompat.getActionView(item);
			sv.setQueryHint(getString(R.string.action_search) + "...");
			SearchView.SearchAutoComplete theTextArea = sv.findViewById(R.id.search_src_text);
			InputFilter[] filterArray = new InputFilter[1];
			// A single length filter caps search input at MAX_INPUT_CHARACTERS (20) characters;
			// typing beyond that is dropped.
			filterArray[0] = new InputFilter.LengthFilter(MAX_INPUT_CHARACTERS);
			theTextArea.setFilters(filterArray);
			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Maximum length of a search query
	 */
	private static final int MAX_INPUT_CHARACTERS = 20;
	
	/**
	 * Receiving speech input
	 */
	protected void promptSpeechInput(EditText txtSpeechInput) {
		
		// The target field is kept until CODE_SPEECH_INPUT returns, and onActivityResult then
		// writes the recognized text into it.
		this.txtSpeechInput = txtSpeechInput;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Recognition uses the app's current locale as a language tag rather than the device
		// default.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Language.getCurrentLocale().toLanguageTag());
		
		try {
			startActivityForResult(intent, CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException a) {
			// Shown when no activity on the device handles the speech recognition intent.
			Toast.makeText(getApplicationContext(), "Speech not supported", Toast.LENGTH_SHORT).show();
		}
	}
	
	private EditText txtSpeechInput;
	
	/**
	 * Requires that the menu has been created and contains action_cart. With no brand on the main
	 * navigation screen the cart is hidden; with a brand, the filled icon shows only if the cart
	 * has entries of that brand and the user is logged in; otherwise the whole cart's emptiness
	 * decides.
	 */
	protected void setShoppingCartMenuItem(String brand) {
		
		// shopping cart icon
		MenuItem cartItem = menu.findItem(R.id.action_cart);
		
		boolean cartIsEmpty = true;
		
		if (this instanceof MainNavigationActivity && (brand == null || brand.isEmpty())) {
			cartItem.setVisible(false);
			// Clearing the reference skips the icon update below, so the item stays hidden.
			cartItem = null;
		} else if (brand != null && !brand.isEmpty()) {
			
			cartIsEmpty = !ShoppingCartModel.INSTANCE.hasEntriesOfBrand(brand);
		} else {
			// the only case when the vehicle is unknown and the cart should disappear is in the main navigation activity
			cartIsEmpty = ShoppingCartModel.INSTANCE.isEmpty();
		}
		
		if (cartItem != null) {
			if (!cartIsEmpty && SessionModel.INSTANCE.isLogged()) {
				cartItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shopping_cart_dark_24dp, getTheme()));
			} else {
				cartItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shopping_cart_24dp, getTheme()));
			}
			cartItem.setVisible(true);
		}
	}
	
	// -------------------  Life cycle and state management  ------------------------------------------------
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onSaveInstanceState()");
		}
		
		// Only the theme flag is saved; it is read back into dataModel in onRestoreInstanceState.
		savedInstanceState.putBoolean("isThemeDark", dataModel.isThemeDark);
		
		// Always call the superclass so it can save the view hierarchy
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (Utils.isLoggingActive(this)) {
			Log.i(Constants.LOG, CLASS_LOG_TAG + "#onRestoreInstanceState()");
		}
		
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Restores the theme flag after the superclass has restored the views.
			dataModel.isThemeDark = savedInstanceState.getBoolean("isThemeDark");
		}
	}
	
	// ===================  Socket connection handling ========================================================
	
	@Override
	public void socketCheckDone(boolean succeed) {
	}
	
	private Menu menu;
	
	/**
	 * Safe to call before the menu exists or for ids absent from this screen's menu; nothing
	 * happens then.
	 */
	protected void hideMenuItem(int actionItemId) {
		if (menu != null) {
			MenuItem item = menu.findItem(actionItemId);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}
	
	/**
	 * Mirror of hideMenuItem with the same no-op cases.
	 */
	protected void showMenuItem(int actionItemId) {
		if (menu != null) {
			MenuItem item = menu.findItem(actionItemId);
			if (item != null) {
				item.setVisible(true);
			}
		}
	}
	
	// -----------------  Login-related functions  ----------------------------------------------------------
	
	/**
	 * Check if the user is logged or a token refresh has to be performed
	 */
	protected void checkLogin() {
		// check if the logged session is still valid
		long nowMillis = Utils.currentTimeMillisUTC();
		// A negative expiration is never treated as expired; a non-negative one earlier than now,
		// e.g. 1000 against 2000, starts the session handler to refresh the token.
		if (SessionModel.INSTANCE.getTokenExpirationDate() >= 0 && SessionModel.INSTANCE.getTokenExpirationDate() < nowMillis) {
			//start workflow to refresh Token
			SessionModel.INSTANCE.startSessionHandler();
		}
		if (!SessionModel.INSTANCE.isLogged()) {
			
			// Try to login with data from preferences
			if (SessionModel.INSTANCE.isUserDataPresent()) {
				// Saved credentials lead to a background login whose outcome arrives in
				// handleLoginDone; without them the login screen opens.
				attemptLogin(true);
			} else {
				// No credentials saved, show login activity
				startLoginActivity();
			}
		} else {
			// If the shopping cart needs to be initialized, do it here
			if (!ShoppingCartModel.INSTANCE.isInitialized()) {
				// The cart is initialized once, keyed on the device ID, and unused vehicles are
				// then removed from it.
				ShoppingCartModel.INSTANCE.init(Utils.getUniqueDeviceId(this), this);
				ShoppingCartModel.INSTANCE.clearUnusedVehicles();
			}
		}
	}
	
	/**
	 * Attempt to login using the user credentials saved in the application preferences
	 */
	protected void attemptLogin(boolean tryToGetTokenFromLoginServer) {
		// The loading layout stays visible until handleLoginDone hides it.
		showLoadingAnimation();
		// The login endpoint is the session's API base URL followed by the login_url string
		// resource.
		String loginUrl = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.login_url);
		LoginRequest requestData = new LoginRequest(loginUrl);
		requestData.setAccount(SessionModel.INSTANCE.getAccount());
		requestData.setUser(SessionModel.INSTANCE.getUsername());
		requestData.setPassword(SessionModel.INSTANCE.getPassword());
		requestData.setDevice(Utils.getUniqueDeviceId(this));
		
		// cancel the login task when the progress dialog is cancelled
		setProgressDialogOnCancelListener(dialog -> SessionModel.INSTANCE.cancelLoginTask());
		
		// send the login task
		SessionModel.INSTANCE.dispatchLoginTask(requestData, this, tryToGetTokenFromLoginServer);
	}
	
	/**
	 * Delegates to the session model; this screen's views are not updated here.
	 */
	public void logout() {
		SessionModel.INSTANCE.logout();
	}
	
	@Override
	public void handleLoginDone(boolean status) {
		// The loading layout is hidden whatever the outcome; only a failed login opens the login
		// screen.
		hideLoadingAnimation();
		if (!status) {
			startLoginActivity();
		}
	}
}
