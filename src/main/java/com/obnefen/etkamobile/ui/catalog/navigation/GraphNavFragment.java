/*
 * Shows a front or back overview picture, lets the user tap points on it, and lists the zones the
 * server reports as hit so the user can open that zone's illustrations. Each image is fetched in
 * two steps: an ImageInfoTask posts an image path (and, for a tap, pixel coordinates) to the
 * image-info endpoint, then the returned image URL is loaded as a bitmap and handed to a listener.
 * Loaded bitmaps, zones, image configs and the selected zones are kept in a GraphNavModel that the
 * retained instance holds, so cached pictures are reused instead of fetched again. Views are wired
 * in initViews after the activity is created, and loadDataIfNeed only acts once both initDone and
 * the visibility hint are true. A volatile busy flag, raised while any image task runs, makes
 * toggles and new taps be ignored.
 */
package com.obnefen.etkamobile.ui.catalog.navigation;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.navigation.GraphNavModel;
import com.obnefen.etkamobile.data.model.catalog.navigation.ImageConfig;
import com.obnefen.etkamobile.data.model.catalog.navigation.Zone;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.ImageInfoRequest;
import com.obnefen.etkamobile.data.model.web.ImageInfoResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.RetainingPhotoView;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GraphNavFragment extends Fragment {

    /**
     * Built from this instance's toString, so log lines of different instances can be told apart.
     */
    private final String CLASS_LOG_TAG = this.toString();
    private BaseHttpTask dataTask;
    /**
     * Set only by setUserVisibleHint; together with initDone it gates loadDataIfNeed, so nothing
     * loads while the page is off screen or before its views exist.
     */
    private boolean isVisibleToUser;
    private boolean initDone;
    /**
     * True while the zone list is shown; setUserVisibleHint and loadDataIfNeed use it to bring
     * back the hotspot picture and the list instead of the base picture.
     */
    private boolean isHotspotListOpen;
    /**
     * Raised in onPreExecute and cleared in additionalPostExecute of every ImageInfoTask,
     * including base and toggle picture loads, so while any image request is running the toggle
     * button and photo taps do nothing.
     */
    private volatile boolean isHotspotPullerBusy = false;
    /**
     * Saved in onSaveInstanceState and read back in onCreateView, so the fade-in of the main image
     * plays once.
     */
    private boolean animationShown;

    private ListView displayZoneListView;
    private RetainingPhotoView mainImageView = null;
    private ImageButton imageButtonToggle;
    private ImageButton hideListButton;
    private GraphNavCategoryAdapter categoryArrayAdapter;
    private LinearLayout graphNavCategoryListLayout;
    private GraphNavModel graphNavModel;

    private Vehicle identifiedVehicle;
    /**
     * Side whose base picture is in the main view; the toggle button always shows the inactive
     * picture of the other side.
     */
    private GraphNavModel.GraphNavPicType currentImgType = GraphNavModel.GraphNavPicType.FRONT;

    /**
     * Captured in onPrepareOptionsMenu; showMenuItem and setMenuItemIcon do nothing while it is
     * still null.
     */
    private Menu menu;

    public GraphNavFragment() {
        graphNavModel = new GraphNavModel();
    }

    /* ->  Lifecycle */

    /**
     * Must be called AFTER layout has been set!
     */
    private void initViews(View rootView) {
        // Resets the side to the model's default every time views are built, including the rebuild
        // after a configuration change.
        currentImgType = graphNavModel.getDefaultImgType();
        graphNavCategoryListLayout = rootView.findViewById(R.id.graphNavCategoryList);
        graphNavCategoryListLayout.setAlpha(0.95f);
        // Needs an attached activity; initViews is only reached from onActivityCreated and
        // onConfigurationChanged.
        categoryArrayAdapter = new GraphNavCategoryAdapter(getActivity().getLayoutInflater());

        mainImageView = rootView.findViewById(R.id.imageViewGraphNav);
        imageButtonToggle = rootView.findViewById(R.id.imageButton_toggle);
        imageButtonToggle.setOnClickListener(v -> {
            // Toggling is ignored while an image task is in flight, so a base or toggle picture of
            // the old side cannot arrive after the switch.
            if(!isHotspotPullerBusy){
                onToggle();
            }
        });
        imageButtonToggle.setOnLongClickListener(v -> {
            // A long press only shows the action's label; returning true keeps it from also
            // counting as a click.
            Utils.snackShort(getString(R.string.action_toggle_front_back), getActivity().findViewById(android.R.id.content));
            return true;
        });

        displayZoneListView = rootView.findViewById(R.id.listViewGraphNavCategory);
        displayZoneListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        displayZoneListView.setOnItemClickListener((parent, view, position, id) -> {
            // Opens the zone at the clicked position in the adapter's current list, the same as
            // pressing that row's enter button.
            goToIllustrations((Zone) categoryArrayAdapter.getItem(position));
        });

        hideListButton = rootView.findViewById(R.id.hideListButton);
        hideListButton.setOnClickListener(v -> hideCategoryList());

        // The code treats x and y as fractions of the image and scales them by the base bitmap's
        // size. Example: x = 0.25 on an 800 px wide bitmap gives 0.25 * 800 + 0.5 = 200.5, which
        // the int cast in dispatchHotspotImageTask truncates to 200; the added 0.5 turns that
        // truncation into rounding to the nearest pixel.
        mainImageView.setOnPhotoTapListener((view, x, y) -> {
            if (graphNavModel.hasImageConfig()) {
                // Closing the list first clears the model's selected zones, so an old list is
                // never shown next to the result of the new tap.
                hideCategoryList();
                Bitmap activePic = null;
                String activePicPath = "";
                // Always uses the active-state path and base bitmap of the current side, even when
                // a hotspot picture is on screen, so coordinates are measured against the base
                // picture.
                switch (currentImgType) {
                    case FRONT:
                        activePicPath = graphNavModel.getImgConfigs().getFront().getActiveStatePath();
                        activePic = graphNavModel.getBasePicFront();
                        break;
                    case BACK:
                        activePicPath = graphNavModel.getImgConfigs().getBack().getActiveStatePath();
                        activePic = graphNavModel.getBasePicBack();
                        break;
                    default:
                        break;
                }
                // A tap before the side's base picture has loaded is dropped without a request.
                if (activePic != null) {
                    dispatchHotspotImageTask(activePicPath, x * activePic.getWidth() + 0.5f, y * activePic.getHeight() + 0.5f, activePic.getHeight(), activePic.getWidth(), bitmap -> {
                        // A null bitmap leaves the current image in place. The loading view is
                        // hidden either way.
                        if (bitmap != null) {
                            graphNavModel.setHotspotPic(bitmap);
                            mainImageView.setImageBitmap(bitmap);
                        }
                        hideLoadingAnimation();
                    });
                }
            }
        });

        // The list starts hidden and disabled, and initDone is set last, so loadDataIfNeed never
        // runs against views that are only partly wired.
        graphNavCategoryListLayout.setVisibility(View.GONE);
        displayZoneListView.setEnabled(false);
        initDone = true;
    }

    /**
     * Opens the illustration list for the given zone.
     */
    private void goToIllustrations(Zone targetCategory) {
        ((BaseActivity) getActivity())
                .startIllustrationListActivityFromGraphNav(targetCategory.getImageSuffix(),
                        targetCategory.getDescriptionAsArray(),
                        targetCategory.getCategory(),
                        identifiedVehicle);
        // Hiding the list clears isHotspotListOpen, so on return loadDataIfNeed shows the base
        // picture rather than the hotspot view.
        hideCategoryList();
    }

    @Override
    public void onDestroy() {
        // Only the most recently dispatched task is referenced, so only that one is cancelled; it
        // is cancelled whether still pending or running.
        if (null != dataTask && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
            dataTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onResume()");
        }
        super.onResume();
        // Reloads when the page resumes while it is already marked visible and its views are
        // wired.
        if (this.isVisibleToUser && initDone) {
            loadDataIfNeed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreate()");
        }
        setHasOptionsMenu(true);
        // With a retained instance the model, its cached bitmaps and the flags above outlive
        // activity recreation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back under the same key in onCreateView.
        outState.putBoolean("animationShown", animationShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unlike onDestroy, only a running task is cancelled here, not one still pending.
        if (dataTask != null && dataTask.getStatus() == AsyncTask.Status.RUNNING) {
            dataTask.cancel(true);
        }
    }

    /**
     * Restores the animation state, reads zones and image config from the arguments and inflates the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Utils.isLoggingActive(getActivity())){
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreateView()");
        }

        if (savedInstanceState != null) {
            animationShown = savedInstanceState.getBoolean("animationShown");
        }

        // Arguments must have been set. Zones and image config only replace the model's values
        // when present, so a model kept from earlier retains its data otherwise; the cast to
        // List<Zone> is unchecked.
        if (getArguments().getSerializable("graphNavZones") != null) {
            graphNavModel.setZones((List<Zone>) getArguments().getSerializable("graphNavZones"));
        }
        if (getArguments().getSerializable("graphNavImageConfig") != null) {
            graphNavModel.setImgConfigs((ImageConfig) getArguments().getSerializable("graphNavImageConfig"));
        }

        return inflater.inflate(R.layout.fragment_graph_nav, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onPrepareOptionsMenu()");
        }
        // Stored before the helpers below, which read this field rather than the parameter.
        this.menu = menu;
        super.onPrepareOptionsMenu(menu);
        showMenuItem(R.id.action_toggle_nav);
        setMenuItemIcon(R.id.action_toggle_nav);
    }

    /**
     * Callback which determines, if this Fragment is the one currently in view. If this is the
     * case, we have to call loadDataIfNeed() to ensure the Fragment is reloaded.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Returns at once unless views are wired too; the list restore below has the same guard,
        // so calls that come before initViews touch no views.
        loadDataIfNeed();
        if (this.isVisibleToUser && initDone) {
            if (this.isHotspotListOpen) {
                showCategoryList(graphNavModel.getSelectedZones());
            } else {
                hideCategoryList();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onActivityCreated()");
        }
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has returned the inflated layout.
        initViews(getView());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout inside the existing root so resources for the new configuration are
        // used.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Old children are removed before inflating into the same root; inflate with a root
        // attaches the new layout and returns that root, so initViews searches the whole tree.
        viewGroup.removeAllViewsInLayout();
        View subView = inflater.inflate(R.layout.fragment_graph_nav, viewGroup);
        initViews(subView);
        // initViews has reset the side and hidden the list, but isHotspotListOpen is untouched, so
        // an open hotspot list and its picture are shown again from the model.
        loadDataIfNeed();
    }

    private void loadDataIfNeed() {
        if (!isVisibleToUser || !initDone) {
            return;
        }
        // The vehicle is read from the activity's intent once and then kept for opening
        // illustrations.
        if (identifiedVehicle == null && getActivity().getIntent().hasExtra("identifiedVehicle")) {
            identifiedVehicle = (Vehicle) getActivity().getIntent().getSerializableExtra("identifiedVehicle");
        }
        // Hotspot view restore: the cached hotspot picture and selected zones are shown again, and
        // the toggle gets the opposite side's picture.
        if (isHotspotListOpen && graphNavModel.hasHotspotPic()) {
            mainImageView.setImageBitmap(graphNavModel.getHotspotPic());
            showCategoryList(graphNavModel.getSelectedZones());
            if (GraphNavModel.GraphNavPicType.FRONT.equals(currentImgType)) {
                loadTogglePicBack();
            } else {
                loadTogglePicFront();
            }
        } else {
            // Otherwise the current side's base picture and the other side's toggle picture are
            // shown; without an image config nothing is loaded.
            if (graphNavModel.hasImageConfig()) {
                if (GraphNavModel.GraphNavPicType.FRONT.equals(currentImgType)) {
                    loadBasePicFront();
                    loadTogglePicBack();
                } else {
                    loadBasePicBack();
                    loadTogglePicFront();
                }
            }
        }
    }

    /**
     * Shows fade-in main content image animation, if not shown yet in this session
     */
    private void showMainImageViewAnimation() {
        // Plays only if it has not played yet and animations are enabled in the settings read by
        // Utils.
        if (!animationShown && Utils.useAnimations(getActivity())) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            // Overrides the duration from the animation resource with 250 ms.
            fadeInAnimation.setDuration(250);
            mainImageView.startAnimation(fadeInAnimation);
            animationShown = true;
        }
    }

    /* ->  Toggle actions */

    private void loadBasePicFront() {
        // A cached bitmap is reused; only a missing one triggers a request, which also stores the
        // result in the model for later calls.
        if(graphNavModel.getBasePicFront() == null){
            showLoadingAnimation();
            dispatchImageTask(graphNavModel.getImgConfigs().getFront().getActiveStatePath(), bitmap -> {
                Utils.setImageOrPlaceholder(bitmap, mainImageView, getActivity());
                graphNavModel.setBasePicFront(bitmap);
                hideLoadingAnimation();
                showMainImageViewAnimation();
            }, true);
        }else{
            // Cached picture, shown without any request or loading view.
            mainImageView.setImageBitmapNoZoom(graphNavModel.getBasePicFront());
        }
    }

    private void loadBasePicBack() {
        if(graphNavModel.getBasePicBack() == null){
            showLoadingAnimation();
            // Same flow as loadBasePicFront, using the back side's active-state path.
            dispatchImageTask(graphNavModel.getImgConfigs().getBack().getActiveStatePath(), bitmap ->{
                Utils.setImageOrPlaceholder(bitmap, mainImageView, getActivity());
                graphNavModel.setBasePicBack(bitmap);
                hideLoadingAnimation();
                showMainImageViewAnimation();
            }, true);
        }else{
            mainImageView.setImageBitmapNoZoom(graphNavModel.getBasePicBack());
        }
    }

    private void loadTogglePicFront() {
        if(graphNavModel.getTogglePicFront() == null){
            showLoadingAnimation();
            // Toggle pictures come from the inactive-state path, while base pictures use the
            // active-state path of the same side.
            dispatchImageTask(graphNavModel.getImgConfigs().getFront().getInactiveStatePath(), bitmap ->{
                Utils.setImageOrPlaceholder(bitmap, imageButtonToggle, getActivity());
                graphNavModel.setTogglePicFront(bitmap);
                // Only visibility is switched by show and hide, no count of pending loads is kept,
                // so the first load to finish reveals the page.
                hideLoadingAnimation();
            }, true);
        }else{
            imageButtonToggle.setImageBitmap(graphNavModel.getTogglePicFront());
        }
    }

    private void loadTogglePicBack() {
        if(graphNavModel.getTogglePicBack() == null){
            showLoadingAnimation();
            // Same flow as loadTogglePicFront for the back side, drawn into the toggle button.
            dispatchImageTask(graphNavModel.getImgConfigs().getBack().getInactiveStatePath(), bitmap ->{
                Utils.setImageOrPlaceholder(bitmap, imageButtonToggle, getActivity());
                graphNavModel.setTogglePicBack(bitmap);
                hideLoadingAnimation();
            }, true);
        }else{
            imageButtonToggle.setImageBitmap(graphNavModel.getTogglePicBack());
        }
    }

    /**
     * Toggle function for overview navigation pictures.
     */
    public void onToggle() {
        // Switches side, then loads the new side's base picture and puts the old side's inactive
        // picture on the toggle button.
        if (GraphNavModel.GraphNavPicType.FRONT.equals(currentImgType)) {
            currentImgType = GraphNavModel.GraphNavPicType.BACK;
            loadBasePicBack();
            loadTogglePicFront();
        } else {
            currentImgType = GraphNavModel.GraphNavPicType.FRONT;
            loadBasePicFront();
            loadTogglePicBack();
        }
        hideCategoryList();
        // Dropping the hotspot picture means loadDataIfNeed will not restore the previous side's
        // tap result.
        graphNavModel.setHotspotPic(null);
    }

    /**
     * Back pressing action. If list of zones is visible, it will be hidden. Only if list of zones is already hidden,
     * it will actually close the {@link GraphNavFragment}
     *
     * @return true if back pressed action executed, false if fragment can be closed
     */
    boolean backPressedAction() {
        // The enabled state of the list view marks an open list, since showCategoryList enables it
        // and hideCategoryList disables it.
        if (displayZoneListView != null && displayZoneListView.isEnabled()) {
            hideCategoryList();
            // The list is now closed, so loadDataIfNeed redraws the base picture of the current
            // side.
            loadDataIfNeed();
            return true;
        }
        return false;
    }

    /**
     * Shows list of zones and its descriptions
     */
    private void showCategoryList(List<Zone> selectedZones) {
        // Set first, so even a null zone list leaves the fragment in the list-open state.
        isHotspotListOpen = true;
        // A null list keeps whatever list the adapter already holds.
        if (selectedZones != null) {
            categoryArrayAdapter.setList(selectedZones);
        }
        categoryArrayAdapter.notifyDataSetChanged();
        graphNavCategoryListLayout.setVisibility(View.VISIBLE);

        // Moves the layout back up and to 0.95 alpha from the position and fade that
        // hideCategoryList leaves when animating.
        if (Utils.useAnimations(getActivity())) {
            graphNavCategoryListLayout.animate()
                    .translationY(0)
                    .alpha(0.95f);
        }
        displayZoneListView.setEnabled(true);
        // The adapter is set again on each open.
        displayZoneListView.setAdapter(categoryArrayAdapter);
    }

    /**
     * Hides list of zones and its descriptions
     */
    private void hideCategoryList() {
        // Clears the model's selection, so later calls to getSelectedZones() cannot bring back the
        // old list.
        graphNavModel.clearSelectedZones();
        if (isHotspotListOpen) {
            isHotspotListOpen = false;
        }
        // Disabling is what backPressedAction checks to decide whether the list is open.
        displayZoneListView.setEnabled(false);
        if (Utils.useAnimations(getActivity())) {
            // With animations the layout slides down by its own height and fades to 0.1 while
            // staying VISIBLE; without them it is simply set to GONE.
            graphNavCategoryListLayout.animate()
                    .translationY(graphNavCategoryListLayout.getHeight())
                    .alpha(0.1f);
        } else {
            graphNavCategoryListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Public adapter update accessed from outside
     */
    public void updateAdapter() {
        // The adapter is null until initViews has run.
        if (null != categoryArrayAdapter) {
            categoryArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a loading animation before particular data are passed to page elements
     * Make sure you always call hideLoadingAnimation()
     * for every showLoadingAnimation()
     */
    public void showLoadingAnimation() {
        // Does nothing when there is no view or when either layout is missing from it.
        if (getView() != null) {
            final RelativeLayout loadingLayout = getView().findViewById(R.id.layoutPageLoading);
            final LinearLayout graphNavItemList = getView().findViewById(R.id.layoutPageReady);
            if (loadingLayout != null && graphNavItemList != null) {
                loadingLayout.setVisibility(View.VISIBLE);
                ProgressBar progressBar = loadingLayout.findViewById(R.id.progress);
                // Tints the spinner's drawable with the theme gray on every call.
                progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Hides the loading animation displayed before particular data are passed to page elements
     * Make sure you always call hideLoadingAnimation()
     * for every showLoadingAnimation()
     */
    public void hideLoadingAnimation() {
        if (getView() != null) {
            final RelativeLayout loadingLayout = getView().findViewById(R.id.layoutPageLoading);
            final LinearLayout graphNavItemList = getView().findViewById(R.id.layoutPageReady);
            if (loadingLayout != null && graphNavItemList != null) {
                loadingLayout.setVisibility(View.GONE);
                // Also makes the ready layout visible, in case it was hidden.
                graphNavItemList.setVisibility(View.VISIBLE);
            }
        }
    }

    /* ->  Menu item handling */

    /**
     * Changes the icon and the title of the specified menu item.
     *
     * @param menuItemResId The id of the menu action entry
     */
    void setMenuItemIcon(int menuItemResId) {
        if (menu != null) {
            MenuItem actionToggleLayout = menu.findItem(menuItemResId);
            if (actionToggleLayout != null) {
                // Always sets the same tiles icon and main-groups title, regardless of state.
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_tiles_small, getActivity().getTheme());
                actionToggleLayout.setIcon(d);
                actionToggleLayout.setTitle(getString(R.string.titleMainGroups));
            }
        }
    }

    /**
     * Shows the menu item with the specified id.
     *
     * @param menuItemResId The id of the menu action entry
     */
    void showMenuItem(int menuItemResId) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(menuItemResId);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
    }

    /**
     * Will dispatch a {@link ImageInfoTask} which takes the given image path in order to
     * load the requested image data. Does NOT check if list of responsible {@link Zone}s exist.
     *
     * @param imgPath       path to image that is a source for loading image information
     * @param imgReadyListener listener which will be triggered once async bitmap loading has finished
     * @param isBasePic     whether the requested image is a base picture rather than a hotspot picture
     */
    private void dispatchImageTask(String imgPath, final Utils.OnImgReadyListener imgReadyListener, boolean isBasePic) {
        // The request carries the session's API base URL plus the image-info path, both session
        // tokens, the current language code and the device id.
        showLoadingAnimation();
        String url = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.image_info_url);
        ImageInfoRequest imageInfoRequest = new ImageInfoRequest(url,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(getActivity()));
        imageInfoRequest.setImgPath(imgPath);
        // Replaces the stored task reference, so the lifecycle methods can only cancel the latest
        // task.
        dataTask = new ImageInfoTask(imageInfoRequest, imgReadyListener, isBasePic);
        // The serial executor runs requests one after another in dispatch order.
        dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Will dispatch a {@link ImageInfoTask} with extra hotspot parameters. Does NOT check if list
     * of responsible {@link Zone}s exist.
     *
     * @param imgPath       path to image that is a source for loading image information
     * @param hotspotXcoord x-coordinate of hotspot on particular pic
     * @param hotspotYcoord y-coordinate of hotspot on particular pic
     * @param hotspotHeight height of main bitmap
     * @param hotspotWidth  width of main bitmap
     * @param imgReadyListener listener which will be triggered once async bitmap loading has finished
     */
    private void dispatchHotspotImageTask(String imgPath, float hotspotXcoord, float hotspotYcoord, int hotspotHeight, int hotspotWidth, final Utils.OnImgReadyListener imgReadyListener) {
        // A tap request made while another image task runs is dropped; the listener is not called
        // and no loading view is shown.
        if (!isHotspotPullerBusy) {
            showLoadingAnimation();
            String url = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.image_info_url);
            ImageInfoRequest imageInfoRequest = new ImageInfoRequest(url,
                    SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                    Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(getActivity()));
            imageInfoRequest.setImgPath(imgPath);
            // The int casts truncate the coordinates the tap handler passes in, after its 0.5
            // offset.
            imageInfoRequest.setXCoord((int) hotspotXcoord);
            imageInfoRequest.setYCoord((int) hotspotYcoord);
            dataTask = new ImageInfoTask(imageInfoRequest, imgReadyListener, false);
            dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /* ->  CLASSES */

    /**
     * A {@link BaseAdapter}, that can be shown in case the user chose a hotspot-based zone
     */
    public class GraphNavCategoryAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        /**
         * Starts empty, so the list has no rows before setList is first called.
         */
        private List<Zone> graphNavCategoryList = new ArrayList<Zone>();

        public GraphNavCategoryAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            if (view == null) {
                // Rows are inflated without a parent and reused through the ViewHolder stored as
                // the tag.
                view = inflater.inflate(R.layout.rowlayout_graph_nav_category, null);
                holder = new ViewHolder();
                holder.textViewType = view.findViewById(R.id.textViewCatType);
                holder.textViewDescription = view.findViewById(R.id.textViewCatDescription);
                holder.buttonEnter = view.findViewById(R.id.buttonEnterCategory);
                // A non-focusable button lets the ListView still deliver row clicks to its item
                // listener.
                holder.buttonEnter.setFocusable(false);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (graphNavCategoryList.size() >= position) {
                final Zone graphNavCategory = graphNavCategoryList.get(position);
                if (holder.textViewType != null) {
                    holder.textViewType.setText(graphNavCategory.getCategory());
                }
                if (holder.textViewDescription != null) {
                    holder.textViewDescription.setText(graphNavCategory.getDescriptionJoined());
                }
                if (holder.buttonEnter != null) {
                    holder.buttonEnter.setEnabled(true);
                    holder.buttonEnter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The enter button opens the same zone that a click on the row would.
                            goToIllustrations(graphNavCategory);
                        }
                    });
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            return graphNavCategoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return graphNavCategoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever the list is replaced.
            return position;
        }

        public void setList(List<Zone> graphNavCategoryList) {
            // Stores the given list itself; callers must call notifyDataSetChanged for rows to
            // update.
            this.graphNavCategoryList = graphNavCategoryList;
        }

        private class ViewHolder {
            TextView textViewType;
            TextView textViewDescription;
            ImageButton buttonEnter;
        }
    }

    /**
     * An asynchronous task that loads an {@link ImageInfoResponse}, depending on basic {@link ImageInfoRequest}
     * parameters for basic picture/bitmap data, as well as on hotspot data for pictures with different
     * states of activity.
     */
    private class ImageInfoTask extends BaseHttpTask {

        private Utils.OnImgReadyListener imgReadyListener;
        private final boolean isBasePic;

        public ImageInfoTask(BaseRequest request, Utils.OnImgReadyListener imgReadyListener, boolean isBasePic) {
            // Throws a NullPointerException if the fragment has no activity when the task is
            // created.
            super(request, Objects.requireNonNull(getActivity()));
            this.imgReadyListener = imgReadyListener;
            this.isBasePic = isBasePic;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised on the main thread before the background request starts.
            isHotspotPullerBusy = true;
        }

        @Override
        protected void additionalPostExecute(BaseResponse resultResponse) {
            // Only a response whose status is exactly "SUCCESS" is used.
            if (resultResponse != null && "SUCCESS".equals(resultResponse.getStatus())) {
                ImageInfoResponse imageInfoResponse = (ImageInfoResponse) resultResponse;
                // The image URL is the API base URL plus the image path, with the response's image
                // URL as the query after "?".
                String completeResourceIdentifier = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.image_url) + "?" + imageInfoResponse.getImgUrl();
                // The bitmap arrives later through the listener; the zone handling below runs
                // without waiting for it.
                Utils.loadBitmapAsync(getActivity(), completeResourceIdentifier, imgReadyListener);
                // Hit ids are matched against the model's zones; a match opens the list, while hit
                // ids with no known zone give an error message.
                if (imageInfoResponse.getHitIds() != null && !imageInfoResponse.getHitIds().isEmpty()) {
                    List<Zone> selectedZones = graphNavModel.getSelectedZones(imageInfoResponse.getHitIds());
                    if (!selectedZones.isEmpty()) {
                        showCategoryList(selectedZones);
                    } else {
                        Utils.snackShort(getString(R.string.messageErrorCategoryNotExistent), getActivity().findViewById(android.R.id.content));
                    }
                } else if (!isBasePic) {
                    Utils.snackShort(getString(R.string.messageErrorCategoryNotExistent), getActivity().findViewById(android.R.id.content));
                }
            } else {
                // On a missing or failed response the listener receives null. The hotspot listener
                // then keeps the current image.
                imgReadyListener.onImageReady(null);
            }
            // Cleared after the success and failure branches alike, which lets toggles and taps
            // through again.
            isHotspotPullerBusy = false;
        }

        @Override
        protected void onError() {
            // Only logs the error message from BaseHttpTask; the listener is not called here.
            Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#doInBackground():" + errorMessage);
        }

    }
}
