package com.obnefen.etkamobile.ui.catalog.navigation;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.navigation.MainGroup;
import com.obnefen.etkamobile.data.model.catalog.navigation.MainGroupModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Main group selection screen fragment class.
 * Contains buttons to navigate to particular main groups.
 * Buttons are enabled dynamically depending on the list provided in MainGroupModel.
 */

public class MainGroupFragment extends Fragment {
	private final String CLASS_LOG_TAG = this.toString();
	private boolean initDone;
	private boolean isVisibleToUser;
	private boolean hasGraphNav;

	// Vehicle passed by the starting intent, if any
	private Vehicle identifiedVehicle;

	private boolean animationShown;
	// List with ImageButtons for main groups
	private List<ImageButton> mainGroupButtons = new ArrayList<>();
	private List<TextView> mainGroupText = new ArrayList<>();
	private MainGroupModel mainGroupModel = new MainGroupModel();

	private Menu menu;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if (Utils.isLoggingActive(getActivity())) {
			Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreate()");
		}
		setHasOptionsMenu(true);
		// Retaining the instance keeps the model, the vehicle and animationShown across activity
		// recreation, so they are not rebuilt from scratch.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (initDone && isVisibleToUser) {
			loadDataIfNeed();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// This is persisted so that recreation does not replay the slide-in animation.
		outState.putBoolean("animationShown", animationShown);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (Utils.isLoggingActive(getActivity())) {
			Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreateView()");
		}

		if (savedInstanceState != null) {
			animationShown = savedInstanceState.getBoolean("animationShown");
		}

		// The arguments must carry both keys. The model is replaced from the arguments each time
		// the view is created.
		hasGraphNav = getArguments().getBoolean("hasGraphNav");
		mainGroupModel = (MainGroupModel) getArguments().getSerializable("mainGroupModel");

		View view = inflater.inflate(R.layout.fragment_main_groups, container, false /* attachToRoot */);

		initViews(view);

		// disable and hide buttons
		disableAndHideButtons();

		initDone = true;
		return view;
	}

	private void initViews(View view) {
		// The views are recreated with each layout, so references to the old buttons are dropped
		// before rebinding.
		mainGroupButtons.clear();
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_0));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_1));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_2));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_3));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_4));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_5));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_6));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_7));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_8));
		mainGroupButtons.add(view.findViewById(R.id.imageButton_main_9));

		for (ImageButton mainGroupButton : mainGroupButtons) {
			mainGroupButton.setOnClickListener(this::onButtonClick);
		}

		//линки для tv
		mainGroupText.clear();

				// Only layouts that contain textViewMainGroup0 get labels. Otherwise the list
				// stays empty and label filling is skipped.
				if(view.findViewById(R.id.textViewMainGroup0)!=null)
				{
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup0));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup1));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup2));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup3));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup4));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup5));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup6));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup7));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup8));
		mainGroupText.add(view.findViewById(R.id.textViewMainGroup9));
				}

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		if (Utils.isLoggingActive(getActivity())) {
			Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onActivityCreated()");
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		// setUserVisibleHint can arrive before onCreateView, so initDone keeps loading from
		// touching buttons that do not exist yet.
		if (initDone && isVisibleToUser) {
			loadDataIfNeed();
		}
	}

	private void loadDataIfNeed() {
		if (isAdded()) {
			// The vehicle is read from the intent at most once. If the extra is absent, it stays
			// null and the read is retried on each load.
			if (identifiedVehicle == null) {
				// Get identified vehicle from the intent if it was passed
				if (getActivity().getIntent().hasExtra("identifiedVehicle")) {
					identifiedVehicle = (Vehicle) getActivity().getIntent().getSerializableExtra("identifiedVehicle");
				}
			}

			if (!mainGroupModel.isEmpty()) {
				createMainGroupLayout();
			}
		}
	}

	// go to next level action
	public void onButtonClick(final View v) {
		// The clicked button's position in the list is taken as the main group id, which relies on
		// the buttons being added in id order 0..9.
		int buttonMainGroupId = mainGroupButtons.indexOf(v);

		((BaseActivity) getActivity()).startIllustrationListActivity(buttonMainGroupId, mainGroupModel.getMainGroupById(buttonMainGroupId).getDisplayName(), identifiedVehicle);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (Utils.isLoggingActive(getActivity())) {
			Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onPrepareOptionsMenu()");
		}
		this.menu = menu;
		super.onPrepareOptionsMenu(menu);

		// The navigation toggle item is made visible only when graphical navigation is available.
		if (hasGraphNav) {
			showMenuItem(R.id.action_toggle_nav);
			setMenuItemIcon(R.id.action_toggle_nav);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
		populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
	}


	/**
	 * Depending on the current orientation of the apps loads different main groups screen layouts.
	 */

	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

		// The new layout is inflated straight into the existing root. initViews then rebinds the
		// lists to the fresh buttons and text views, all buttons are hidden again as in
		// onCreateView, and the load re-enables the listed groups.
		viewGroup.removeAllViewsInLayout();
		View subview = inflater.inflate(R.layout.fragment_main_groups, viewGroup);

		// When instance of the view is changed we need to init layout elements one more time.
		initViews(subview);
		disableAndHideButtons();
		// After view is changed we have to refill elements with data.
		loadDataIfNeed();
	}


	/**
	 * Disables all ImageButtons and hides them from view in order to reset them.
	 */

	private void disableAndHideButtons() {
		if (!mainGroupButtons.isEmpty()) {
			for (ImageButton button : mainGroupButtons) {
				button.setEnabled(false);
				button.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * Creates Main Group Layout depending on the list provided by mainGroupModel: enables and shows the
	 * buttons of the listed main groups and applies animation to them if animations are enabled on the device.
	 */

	private void createMainGroupLayout() {
		for (final MainGroup group : mainGroupModel.getItems()) {

			// Get index of mainGroupButton from list and set it as variable
			int buttonMainGroupId = group.getId();
			// Enable button and bring back visibility
			mainGroupButtons.get(buttonMainGroupId).setEnabled(true);
			mainGroupButtons.get(buttonMainGroupId).setVisibility(View.VISIBLE);
			mainGroupButtons.get(buttonMainGroupId).setOnLongClickListener(v -> {
				// If the user holds the button a snack message appears and displays name of the Main Group.
				Utils.snackLong(group.getDisplayName(), getActivity().findViewById(android.R.id.content));
				return true;
			});


			/* Main group buttons animation. Shown only once and only if animations are enabled for the device */
			if (!animationShown && Utils.useAnimations(getActivity())) {

				Animation anim;
				// If the position (left to right) of the button is even left animation is used
				if ((buttonMainGroupId % 2) == 0) {
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in_left);
				} else {
					// If the position of the button is odd right animation is added.
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in_right);
				}

				// This overrides whatever duration the animation resource defines, fixing it at
				// 250 ms.
				anim.setDuration(250);
				mainGroupButtons.get(buttonMainGroupId).startAnimation(anim);
			}
		}
		// This is set after the loop so every listed button animates on the first pass. Later
		// reloads, such as after a configuration change, skip the animation.
		animationShown = true;

		if (!mainGroupText.isEmpty())
			{
			for (int i = 0; i < mainGroupModel.getSize(); i++) {
				// Labels are indexed by group id, the same way as the buttons. A name like "A,B"
				// is shown as "A, B".
				mainGroupText.get(mainGroupModel.getItem(i).getId()).setText(mainGroupModel.getItem(i).getDisplayName().replace(",", ", "));
			}
		}

	}


	/**
	 * Sets a corresponding icon to a given menu item by its id
	 *
	 * @param menuItemId - menu item id
	 */
	void setMenuItemIcon(int menuItemId) {
		// The menu is only known after onPrepareOptionsMenu, so earlier calls do nothing.
		if (menu != null) {
			MenuItem menuItem = menu.findItem(menuItemId);
			if (menuItem != null) {
				Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_directions_car_black_24dp, getActivity().getTheme());
				menuItem.setIcon(icon);
				menuItem.setTitle(getString(R.string.titleGraphNav));
			}
		}
	}

	void showMenuItem(int menuItemId) {
		if (menu != null) {
			MenuItem menuItem = menu.findItem(menuItemId);
			if (menuItem != null) {
				menuItem.setVisible(true);
			}
		}
	}
}
