/*
 * Shows one catalog illustration as a zoomable image, with a sliding list of its part positions,
 * and fetches both from the web backend through BaseHttpTask subclasses. Once the page is visible
 * and its views are bound, loadDataIfNeed starts an IllustrationTask. That task stores the
 * positions in illustrationModel and starts an ImageInfoTask for the base picture. A tap on the
 * picture sends pixel coordinates to another ImageInfoTask, and the hit ids it returns pick
 * positions for a short hotspot list. Every web task is held in the single dataTask field, and the
 * fragment instance is retained, so illustrationModel keeps flags, bitmaps and positions across
 * recreation and re-inflation. A row's add button runs a CartReadyTask, which either adds the part
 * to the cart or opens the part details.
 */
package com.obnefen.etkamobile.ui.catalog.illustration;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.illustration.IllustrationModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.CartReadyRequest;
import com.obnefen.etkamobile.data.model.web.CartReadyResponse;
import com.obnefen.etkamobile.data.model.web.IllustrationRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationResponse;
import com.obnefen.etkamobile.data.model.web.ImageInfoRequest;
import com.obnefen.etkamobile.data.model.web.ImageInfoResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.RetainingPhotoView;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This fragment displays the illustration image and the part items in the related list.
 * And it contains some of the controller part.
 */
public class IllustrationFragment extends Fragment {

    /**
     * The most recently started web task of any kind. onPause and onDetach cancel it, the two
     * image dispatchers cancel it before replacing it, and ImageInfoTask.onCancelled compares
     * itself with it to learn whether a newer request took its place.
     */
    private BaseHttpTask dataTask;

    /**
     * The container of the parts list. With animations on, a hidden list stays VISIBLE but is
     * moved down by its own height and faded to 0.1 alpha; without animations it is set to GONE.
     */
    private LinearLayout partListLayout;

    /**
     * Rebuilt on every initViews call, so after reInflateLayout a fresh adapter with an empty list
     * and an empty bitmap cache is in use until showPartsList fills it.
     */
    private PartsListAdapter partsArrayAdapter;
    private RetainingPhotoView overviewImageView = null;
    private ListView listView;
    private ImageButton hideListButton;

    /**
     * Fragment.toString includes the class name and an identity hash, so log lines from different
     * pages of the pager can be told apart.
     */
    private final String CLASS_LOG_TAG = toString();

    /**
     * Holds all state that has to outlive the views: the visibility and init flags, which list is
     * open, the busy and image-valid flags, the base and hotspot bitmaps, and the positions. It is
     * a field of a retained fragment, so it survives activity recreation.
     */
    private IllustrationModel illustrationModel = new IllustrationModel();

    /**
     * Initiate views in the layout.
     *
     * @param view Rootview of the whole fragment.
     */
    private void initViews(final View view) {
        // initViews runs from onActivityCreated and again from reInflateLayout, so every view
        // field and listener is rebound to the views of the latest inflation.
        partListLayout = view.findViewById(R.id.partsListSelection);

        // Translate away for later animation.
        partListLayout.animate().translationY(partListLayout.getHeight());

        overviewImageView = view.findViewById(R.id.imageViewSelection);

        // requireNonNull throws at once if the fragment is no longer attached, instead of failing
        // later inside the adapter.
        partsArrayAdapter = new PartsListAdapter(Objects.requireNonNull(getActivity()).getLayoutInflater());

        listView = view.findViewById(R.id.listViewPartsSelection);
        // The list shows no selection highlight of its own; its enabled state doubles as the flag
        // for whether the list is shown, which backPressedAction and the row buttons read.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Opens the row's part image full screen only when the row has an image URL and its bitmap
        // has already reached the adapter cache. Returning true consumes the long press, so no
        // item click follows it.
        listView.setOnItemLongClickListener((parent, thisView, position, id) -> {
            if (!partsArrayAdapter.getItem(position).getImageUrl().isEmpty()) {
                Bitmap bitmap = partsArrayAdapter.getItemImage(position);
                if (bitmap != null) {
                    ImageView fullscreenImageView = new ImageView(getContext());
                    fullscreenImageView.setImageBitmap(bitmap);
                    Utils.showFullscreenImage(fullscreenImageView, getContext());
                }
            }
            return true;
        });
        // The selected BT reference is written onto the Position object held in the adapter list
        // before the details screen is opened.
        listView.setOnItemClickListener((parent, thisView, position, id) -> {
            Position clickedPosition = partsArrayAdapter.getItem(position);
            clickedPosition.setBtref(illustrationModel.getSelectedBtRef());
            showPartDetails(clickedPosition);
        });

        hideListButton = view.findViewById(R.id.hideListButton);
        // The same hide path used by the menu toggle and the back key, so the hotspot picture and
        // the model flags are reset in the same way.
        hideListButton.setOnClickListener(v -> {
            hidePartsList();
        });

        // Taps are ignored until a hotspot picture exists, which happens only after the base image
        // has been loaded, because IllustrationTask stores the same bitmap as both base and
        // hotspot picture.
        overviewImageView.setOnPhotoTapListener((photoView, x, y) -> {
            if (illustrationModel.getHotSpotPic() != null) {
                hidePartsList();

                // x and y are scaled by the hotspot bitmap size, so they are treated as fractions
                // of the image. For example, x = 0.25 on an 800-pixel-wide bitmap gives 200.5,
                // which the request truncates to pixel 200; the +0.5 rounds to the nearest pixel.
                // A null result keeps the current picture, and the loading layout is hidden in
                // both cases.
                dispatchHotspotImageTask(illustrationModel.getImgUrl(), x * illustrationModel.getHotSpotPic().getWidth()
                        + 0.5f, y * illustrationModel.getHotSpotPic().getHeight() + 0.5f, illustrationModel.getHotSpotPic()
                        .getWidth(), illustrationModel.getHotSpotPic().getHeight(), bitmap -> {
                    if (bitmap != null) {
                        illustrationModel.setHotSpotPic(bitmap);
                        overviewImageView.setImageBitmap(bitmap);
                    }
                    hideLoadingAnimation();
                });
            }
        });

        // The list starts hidden and disabled, which matches the closed state that hidePartsList
        // produces.
        partListLayout.setVisibility(View.GONE);
        listView.setEnabled(false);

        if (Utils.useAnimations(getActivity())) {
            // Matches the faded state that hidePartsList leaves behind, so the first showPartsList
            // animates from 0.1 to full alpha.
            partListLayout.setAlpha(0.1f);
        }

        // Set last, after every view is bound, because loadDataIfNeed and setUserVisibleHint touch
        // these views only once this flag is true.
        illustrationModel.setInitDone(true);
    }

    /**
     * If the item is clicked in the selection list, we start the PartDetailsActivity.
     *
     * @param position The position item displayed at this row.
     */
    private void showPartDetails(Position position) {
        ((BaseActivity) getActivity()).startPartDetailsActivity(position, illustrationModel.identifiedVehicle,
                ((IllustrationPagerActivity) getActivity()).getSearchPattern());
    }

    /**
     * Here the menu action toggles the parts list.
     *
     * @param item The selected menu item.
     *
     * @return If successful we return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
        }
        // The showList action toggles the list. When no list is open, hidePartsList first resets
        // any hotspot state, then the full parts list opens and the base picture replaces the
        // hotspot picture. When the full list is open it is only hidden. With an empty model
        // nothing happens, but the item is still reported as handled.
        switch (item.getItemId()) {
        case R.id.action_showList:
            // Toggle the parts list.
            if (!illustrationModel.isEmpty()) {
                if (!illustrationModel.isPartsListOpen()) {
                    hidePartsList();
                    showPartsList(false);
                    if (illustrationModel.getHotSpotPic() != null) {
                        overviewImageView.setImageBitmap(illustrationModel.getBasePic());
                    }
                } else {
                    hidePartsList();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDetach() {
        // Cancels any pending web request so that its result is not applied to a fragment that is
        // no longer attached.
        if (dataTask != null) {
            dataTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // A request cancelled here is started again on resume only if the base picture is still
        // missing. In that case loadDataIfNeed repeats the whole illustration request, not just
        // the image request.
        if (dataTask != null) {
            dataTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onResume()");
        }
        super.onResume();
        // Runs after super.onResume so the lifecycle state is current before any request is
        // dispatched.
        loadDataIfNeed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreate()");
        }
        setHasOptionsMenu(true); // Needed to get the menu in the toolbar.
        // The instance, and with it illustrationModel, is kept when the activity is recreated, so
        // onCreate does not run again for it.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreateView()");
        }
        // The BT reference is read from the fragment arguments, but only when the activity intent
        // carries the btList extra. This runs on every onCreateView, so a recreated view reloads
        // both values.
        if (getActivity().getIntent().hasExtra("btList")) {
            illustrationModel.setSelectedBtRef(getArguments().getString("btString"));
            illustrationModel.setNormalizedBt(getArguments().getString("normalizedBt"));
        }
        if (getActivity().getIntent().hasExtra("identifiedVehicle")) {
            illustrationModel.identifiedVehicle = (Vehicle) getActivity().getIntent().getSerializableExtra("identifiedVehicle");
        }

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_illustration, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager calls this when the page becomes current or stops being current. The flag is
        // recorded first so that loadDataIfNeed can act on it. After that, the open list, if any,
        // is restored from the model flags; showPartsList sets those flags from its argument, so
        // restoring the mode leaves them unchanged.
        super.setUserVisibleHint(isVisibleToUser);
        if (illustrationModel != null) {
            illustrationModel.setVisibleToUser(isVisibleToUser);
            loadDataIfNeed();
            if (illustrationModel.isInitDone() && isVisibleToUser) {
                if (illustrationModel.isPartsListOpen()) {
                    showPartsList(false);
                } else if (illustrationModel.isHotspotListOpen()) {
                    showPartsList(true);
                } else {
                    hidePartsList();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Utils.isLoggingActive(getActivity())) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onActivityCreated()");
        }
        super.onActivityCreated(savedInstanceState);
        // getView is the layout just returned from onCreateView, so initViews binds to it and then
        // allows loadDataIfNeed to run.
        initViews(getView());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing initDone blocks loadDataIfNeed until reInflateLayout has rebuilt the views,
        // because initViews sets the flag again. The pending flag then lets loadDataIfNeed reopen
        // a full parts list that was open. If there is no view, initDone stays false and nothing
        // loads.
        illustrationModel.setOrientationChangePending(true);
        illustrationModel.setInitDone(false);
        reInflateLayout();
        loadDataIfNeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the fragment's content in place, so layout resources for the new configuration are
     * used without a fragment transaction.
     */
    private void reInflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup) getView();
        if (container != null) {
            container.removeAllViewsInLayout();
            // With a non-null root, inflate attaches the new layout to the container and returns
            // the container, so initViews searches the same root view as before.
            View view = inflater.inflate(R.layout.fragment_illustration, container);
            initViews(view);
        }
    }

    /**
     * Now that we know that we are focused and our initialization is finished, we can load/display data.
     */
    private void loadDataIfNeed() {
        // Both guards must pass: an invisible page never sends requests, and a page without bound
        // views cannot show results.
        if (!illustrationModel.isVisibleToUser()) {
            return;
        }
        if (!illustrationModel.isInitDone()) {
            return;
        }
        if (illustrationModel != null) {
            // Load data only if necessary.
            if (illustrationModel.getBasePic() == null && !illustrationModel.isPartsListOpen()) {
                dispatchIllustrationTask();
            }
            // Restores a hotspot list that was open before the views were rebuilt, putting its
            // picture back on the image.
            if (illustrationModel.isHotspotListOpen() && illustrationModel.getHotSpotPic() != null) {
                overviewImageView.setImageBitmap(illustrationModel.getHotSpotPic());
                updateAdapter();
                showPartsList(true);
            }
            // Restores a full parts list after an orientation change; the pending flag is cleared
            // below, so this happens only once per change.
            if (illustrationModel.isOrientationChangePending() && illustrationModel.isPartsListOpen()) {
                updateAdapter();
                showPartsList(false);
            }
            // A freshly inflated image view is empty, so the stored base picture is shown again.
            // If the picture is still null, the view stays empty.
            if (!overviewImageView.hasImage()) {
                overviewImageView.setImageBitmap(illustrationModel.getBasePic());
            }
            illustrationModel.setOrientationChangePending(false);
        }
    }

    /**
     * Here we react on the back press key.
     * The aim is to react to the back press if we are currently showing the hotspot and/or a selection list.
     *
     * @return false, if we don't want to react to the back key, true if back key useable here.
     */
    boolean backPressedAction() {
        // The enabled state of the list stands for a shown list. Back then closes it and always
        // returns to the base picture, even where hidePartsList has just set the hotspot picture.
        if (listView != null && listView.isEnabled()) {
            hidePartsList();
            overviewImageView.setImageBitmap(illustrationModel.getBasePic());
            return true;
        } else {
            return false;
        }
    }

    private void showPartsList(boolean hotSpotList) {
        // First act on the ViewModel.
        illustrationModel.setHotspotListOpen(hotSpotList);
        // The two flags are always set to opposite values here, so exactly one list mode is
        // recorded while a list is shown.
        illustrationModel.setPartsListOpen(!hotSpotList);

        // Then act on the array adapter, which needs to react on the ViewModel.
        if (hotSpotList) {
            // setList copies the positions and resets the bitmap cache, so row images are
            // requested again for each newly shown list.
            partsArrayAdapter.setList(illustrationModel.getSelectedPositions());
        } else {
            partsArrayAdapter.setList(illustrationModel.getItems());
        }
        listView.setEnabled(true);
        // Reassigning the adapter makes the list rebuild its rows against the list that was just
        // set.
        listView.setAdapter(partsArrayAdapter);

        // Apply updates.
        partsArrayAdapter.notifyDataSetChanged();
        partListLayout.setVisibility(View.VISIBLE);

        // Animate display if wanted by user.
        if (Utils.useAnimations(getActivity())) {
            // Animates back from the offset and fade applied by hidePartsList or initViews.
            partListLayout.animate().translationY(0).alpha(1.0f);
        }
    }

    private void hidePartsList() {
        // Both list flags end up false. If the hotspot list was open, its picture is shown again
        // when one exists.
        illustrationModel.setPartsListOpen(false);
        if (illustrationModel.isHotspotListOpen()) {
            if (illustrationModel.getHotSpotPic() != null) {
                overviewImageView.setImageBitmap(illustrationModel.getHotSpotPic());
            }
            illustrationModel.setHotspotListOpen(false);
        }

        listView.setEnabled(false);
        if (Utils.useAnimations(getActivity())) {
            // With animations the layout is not set to GONE, so showPartsList only has to animate
            // it back into place.
            partListLayout.animate().translationY(partListLayout.getHeight()).alpha(0.1f);
        } else {
            partListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Notify adapter that changes have happened and the list must be refreshed.
     */
    public void updateAdapter() {
        // Null until initViews has run, so calls from an early loadDataIfNeed path do nothing.
        if (partsArrayAdapter != null) {
            partsArrayAdapter.notifyDataSetChanged();
        }
    }

    private synchronized void addToCart(Position position) {
        // The vehicle's brand code is copied onto the position before the cart entry is built with
        // quantity 1 for the vehicle's VIN.
        position.setBrandCode(illustrationModel.identifiedVehicle.getBrandCode());
        // Here we place our new item into the cart.
        long result = ShoppingCartModel.INSTANCE.addPartToCart(new ShoppingCartEntry(position,
                illustrationModel.identifiedVehicle.getVin(), 1, ""), illustrationModel.identifiedVehicle);
        // A positive result is treated as success and confirmed with the trimmed part title. Any
        // other result only triggers removal of unused vehicles from the cart.
        if (result > 0L) {
            Utils.snackShort(getString(R.string.messageAddedToCart) + ": " + position.getTitle().trim() + ". ",
                    getActivity().findViewById(android.R.id.content));
        } else {
            ShoppingCartModel.INSTANCE.clearUnusedVehicles(); // Cleanup.
        }
    }

    /**
     * Shows the loading layout and tints its progress indicator.
     */
    private void showLoadingAnimation() {
        // Does nothing without a view, for example when a request is started before onCreateView
        // or after the view is destroyed.
        if (getView() == null) {
            return;
        }
        RelativeLayout loadingLayout = getView().findViewById(R.id.layoutPageLoading);
        LinearLayout readyLayout = getView().findViewById(R.id.layoutPageReady);

        if (loadingLayout != null && readyLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            ProgressBar progressBar = loadingLayout.findViewById(R.id.progress);
            // The MULTIPLY mode tints the spinner's drawable with the theme's dark gray.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(
                    R.color.etkatheme_color_etka_8_dark_gray), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Hides the loading layout and shows the ready layout.
     */
    final void hideLoadingAnimation() {
        // Tasks can finish after the view is gone, so a missing view makes this a no-op instead of
        // a crash.
        if (getView() == null) {
            return;
        }

        RelativeLayout loadingLayout = getView().findViewById(R.id.layoutPageLoading);
        LinearLayout readyLayout = getView().findViewById(R.id.layoutPageReady);

        if (loadingLayout != null && readyLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            readyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Image descending branch. Here we (re)start our task asynchronously.
     *
     * @param imgUrl The URL of the image for which we need information.
     * @param listenerCallback The callback after the info was delivered. The overview image is to be set here.
     * @param isBasePic Whether the requested image is the base picture.
     */
    private void dispatchImageTask(String imgUrl, Utils.OnImgReadyListener listenerCallback, boolean isBasePic) {
        // An invisible page sends no image request. The base picture then stays null, and the next
        // loadDataIfNeed on a visible page repeats the illustration request.
        if (!illustrationModel.isVisibleToUser()) {
            return;
        }
        // onCancelled of the old task runs later on the main thread, after dataTask has been
        // reassigned below, so the old task leaves the loading layout shown here alone.
        if (dataTask != null) {
            dataTask.cancel(true);
        }
        showLoadingAnimation();

        // The full endpoint is the session's API base followed by the image-info path resource;
        // the same pattern builds every request URL in this fragment.
        String completeUrl = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.image_info_url);

        ImageInfoRequest request = new ImageInfoRequest(completeUrl,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(getActivity()));
        request.setImgPath(imgUrl);

        dataTask = new ImageInfoTask(request, listenerCallback, isBasePic);
        // The serial executor runs these tasks one at a time in submission order, so a new request
        // waits until the previous one finishes or is cancelled.
        dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Image descending branch. Here we (re)start our task asynchronously.
     *
     * @param imgUrl    The URL of the image for which we need information.
     * @param xPixel    The x coordinate of the click in image pixels.
     * @param yPixel    The y coordinate of the click in image pixels.
     * @param xWidth    The width of the image in pixels.
     * @param yHeight   The height of the image in pixels.
     * @param callback The callback after the info was delivered. The overview image is to be set here.
     */
    private void dispatchHotspotImageTask(String imgUrl, float xPixel, float yPixel, int xWidth, int yHeight,
            Utils.OnImgReadyListener callback) {
        // A tap is dropped without showing the loading layout when the page is hidden, when the
        // image was marked invalid, or while another image-info request holds the busy flag.
        if (!illustrationModel.isVisibleToUser() || !illustrationModel.isImageValid()
                || illustrationModel.isHotspotPullerBusy()) {
            return;
        }
        if (dataTask != null) {
            dataTask.cancel(true);
        }
        showLoadingAnimation();

        String completeUrl = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.image_info_url);

        ImageInfoRequest request = new ImageInfoRequest(completeUrl,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(getActivity()));
        request.setImgPath(imgUrl);
        // The cast truncates the rounded float coordinates to whole pixels.
        request.setXCoord((int) xPixel);
        request.setYCoord((int) yPixel);
        // isBasePic is false, so a response without hits tells the user that no part position was
        // found at the tap.
        dataTask = new ImageInfoTask(request, callback, false);
        dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Here we launch the data retrieval from the web in order to fetch our illustration items.
     */
    private void dispatchIllustrationTask() {
        // The loading layout is shown before the vehicle check. Without an identified vehicle no
        // request is sent. Unlike the image dispatchers, this one does not cancel the previous
        // task before replacing dataTask.
        showLoadingAnimation();
        String completeUrl = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.illustration_url);

        IllustrationRequest request = new IllustrationRequest(completeUrl,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(getActivity()));

        if (illustrationModel.identifiedVehicle != null) {
            request.setVin(illustrationModel.identifiedVehicle.getVin());
            request.setMarket(illustrationModel.identifiedVehicle.getMarket());
            request.setModelId(String.valueOf(illustrationModel.identifiedVehicle.getModelId()));
            request.setEpis(String.valueOf(illustrationModel.identifiedVehicle.getEpis()));
            request.setIllustration(illustrationModel.getSelectedBtRef());
            request.setNormalizedBt(illustrationModel.getNormalizedBt());
            dataTask = new IllustrationTask(request);
            dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * index is the adapter row whose add button was pressed. It selects the part number sent to
     * the backend and travels inside the request, so CartReadyTask can find the row again.
     */
    private void dispatchCartReadyTask(int index) {
        showLoadingAnimation();
        String completeUrl = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.cart_ready_url);

        CartReadyRequest request = new CartReadyRequest(completeUrl,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(getActivity()), index);

        if (illustrationModel.identifiedVehicle != null) {
            request.setVin(illustrationModel.identifiedVehicle.getVin());
            request.setMarket(illustrationModel.identifiedVehicle.getMarket());
            request.setModelId(String.valueOf(illustrationModel.identifiedVehicle.getModelId()));
            request.setEpis(String.valueOf(illustrationModel.identifiedVehicle.getEpis()));
            request.setTnr(partsArrayAdapter.getItem(index).getPartNumber());
            request.setIllustration(illustrationModel.getSelectedBtRef());
            dataTask = new CartReadyTask(request);
            dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Asynchronous web task for retrieving data.
     */
    class IllustrationTask extends BaseHttpTask {

        public IllustrationTask(BaseRequest request) {
            super(request, getActivity());
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            // On success the positions are stored together with the vehicle's brand code, and a
            // request for the base picture's image info follows.
            if (response != null && "SUCCESS".equals(response.getStatus())) {
                IllustrationResponse illustrationResponse = (IllustrationResponse) response;
                illustrationModel.setItems(illustrationResponse.getPositions(),
                        illustrationModel.identifiedVehicle.getBrandCode());

                // Using an empty string in place of a null URL keeps the contains check and the
                // image request below free of null.
                if (illustrationResponse.getImgUrl() != null) {
                    illustrationModel.setImgUrl(illustrationResponse.getImgUrl());
                } else {
                    illustrationModel.setImgUrl(""); // placeholder requested
                }

                // A URL containing "tiff" marks the image invalid, which makes
                // dispatchHotspotImageTask ignore taps; the base picture is still requested.
                if (illustrationModel.getImgUrl().contains("tiff")) {
                    illustrationModel.setImageValid(false);
                }

                // Here we pass our own callback to dispatchImageTask, which sets the base image.
                dispatchImageTask(illustrationModel.getImgUrl(), bitmap -> {
                    // On success the picture fades in over 250 ms and the loading layout is hidden
                    // when the animation ends, or at once without animations.
                    if (Utils.setImageOrPlaceholder(bitmap, overviewImageView, getActivity())
                            && overviewImageView.hasImage()) {
                        if (Utils.useAnimations(getActivity())) {
                            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                            fadeIn.setDuration(250);
                            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    hideLoadingAnimation();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            overviewImageView.startAnimation(fadeIn);
                        } else {
                            hideLoadingAnimation();
                        }
                    } else {
                        // If no picture could be shown and the page is visible, the error is
                        // reported through the task's error fields and the full parts list opens,
                        // so the positions remain usable. A hidden page only hides the loading
                        // layout.
                        if (illustrationModel.isVisibleToUser()) {
                            errorMessage = getString(R.string.messageErrorNoIllustrationImage);
                            errorType = BaseActivity.EtkaErrorType.ERROR_DEFAULT;
                            onError();
                            showPartsList(false);
                            hideLoadingAnimation();
                        } else {
                            hideLoadingAnimation();
                        }
                    }
                    // Stored even when null. Because base and hotspot picture are the same bitmap,
                    // the first tap is scaled by the base picture's size. A null base picture on a
                    // hidden page makes loadDataIfNeed request the illustration again later.
                    illustrationModel.setBasePic(bitmap);
                    illustrationModel.setHotSpotPic(bitmap);
                }, true);
            } else {
                // A failed illustration request only shows the placeholder; no positions are
                // stored.
                Utils.setImageOrPlaceholder(null, overviewImageView, getActivity());
            }
        }
    }

    private class ImageInfoTask extends BaseHttpTask {

        /**
         * Receives the downloaded bitmap, or null when the image-info request fails.
         */
        private Utils.OnImgReadyListener imgReadyListener;
        /**
         * Marks the request for a page's base picture, which silences the no-position message when
         * the response has no hits.
         */
        private final boolean isBasePic;

        public ImageInfoTask(BaseRequest request, Utils.OnImgReadyListener listener, boolean isBasePic) {
            super(request, Objects.requireNonNull(getActivity()));
            imgReadyListener = listener;
            this.isBasePic = isBasePic;
        }

        @Override
        protected void onPreExecute() {
            // Switch to hotspot puller busy.
            super.onPreExecute();
            // The busy flag is set before the request runs and cleared at the end of
            // additionalPostExecute or on cancellation. While it is set, dispatchHotspotImageTask
            // drops further taps.
            illustrationModel.setHotspotPullerBusy(true);
        }

        @Override
        protected void additionalPostExecute(BaseResponse svResponse) {

            // The bitmap URL is the API base plus the image path resource, with the server's
            // returned value as the query string after "?". The download runs asynchronously, and
            // the listener is called when it finishes.
            if (svResponse != null && "SUCCESS".equals(svResponse.getStatus())) {
                ImageInfoResponse imageInfoResponse = (ImageInfoResponse) svResponse;
                String imgPath = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.image_url) + "?"
                        + imageInfoResponse.getImgUrl();

                Utils.loadBitmapAsync(getActivity(), imgPath, imgReadyListener);

                // Hit ids are mapped to the page's positions. Matching positions open as the
                // hotspot list, and ids that match nothing produce a part-not-found message. A
                // response without hits is silent only for the base picture.
                if (imageInfoResponse.getHitIds() != null && !imageInfoResponse.getHitIds().isEmpty()) {
                    // Rebuild list and show it.
                    List<Position> selItems = illustrationModel.getSelectedParts(imageInfoResponse.getHitIds());
                    if (!selItems.isEmpty()) {
                        illustrationModel.setSelectedPositions(selItems);
                        showPartsList(true);
                    } else {
                        Utils.snackShort(getString(R.string.messageErrorPartNotExistent),
                                getActivity().findViewById(android.R.id.content));
                    }
                } else {
                    if (!isBasePic) {
                        Utils.snackShort(getString(R.string.messageErrorNoPartPosition),
                                getActivity().findViewById(android.R.id.content));
                    }
                }
            } else {
                // A failed request hands null to the listener, so every caller still hides its
                // loading layout and can fall back.
                imgReadyListener.onImageReady(null);
            }
            // Mark the puller as no longer busy.
            illustrationModel.setHotspotPullerBusy(false);
        }

        @Override
        protected void onCancelled() {
            // A request cancelled by onPause or by the next request frees the hotspot taps too;
            // the loading layout is left to a request that replaced this one.
            illustrationModel.setHotspotPullerBusy(false);
            if (dataTask == this) {
                hideLoadingAnimation();
            }
        }
    }

    /**
     * Here we query the backend whether the selected part can be put into the cart directly.
     */
    private class CartReadyTask extends BaseHttpTask {

        /**
         * Stays -1 unless the request is a CartReadyRequest; it ties the response to the row that
         * was tapped.
         */
        private int positionIndex = -1;

        public CartReadyTask(BaseRequest request) {
            super(request, Objects.requireNonNull(getActivity()));
            if (request instanceof CartReadyRequest) {
                positionIndex = ((CartReadyRequest) request).getIndex();
            }
        }

        @Override
        protected void additionalPostExecute(BaseResponse svResponse) {
            // The row is looked up in the adapter's list as it stands when the response arrives.
            Position position = partsArrayAdapter.getItem(positionIndex);
            // A failed check falls back to adding the part directly. Only an explicit not-ready
            // answer opens the part details instead.
            if (svResponse == null || !"SUCCESS".equals(svResponse.getStatus())) {
                addToCart(position);
            } else {
                if (((CartReadyResponse) svResponse).isCartReady()) {
                    addToCart(position);
                } else {
                    showPartDetails(position);
                }
            }
            // Re-enabling the list and redrawing restores the add buttons that were hidden while
            // the request ran. The options menu is rebuilt, and the loading layout shown by the
            // dispatcher is hidden.
            listView.setEnabled(true); // Buttons shown, so enable user input again.
            updateAdapter();
            getActivity().invalidateOptionsMenu();
            hideLoadingAnimation();
        }
    }

    /**
     * Adapter for both list modes. partsList and bitmapCache always have the same length because
     * setList creates both. Row images are requested once per list, on the first getView that has
     * an image view, and each finished download updates one cache slot and redraws the list.
     */
    public class PartsListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private ArrayList<Position> partsList;
        /**
         * Indexed like partsList; a slot is null until its bitmap arrives or when the row has no
         * part number.
         */
        private Bitmap[] bitmapCache;
        /**
         * Reset by setList, so the first row drawn from a new list starts the image downloads once
         * for all rows.
         */
        private boolean cachingTriggered;

        public PartsListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        private void setCachedBitmap(int position, Bitmap bitmap) {
            bitmapCache[position] = bitmap;
        }

        /**
         * Bitmaps are loaded in the background and stored by row index. Rows without a part number
         * keep a null slot. Rows without an image URL get the placeholder. Each arrival triggers a
         * redraw; one that arrives after setList has replaced the list is dropped.
         */
        private void cacheImages() {
            // Cache the images asynchronously.
            cachingTriggered = true;
            for (int position = 0; position < partsList.size(); position++) {
                // A row is skipped when either its raw or its formatted part number is empty, and
                // its slot stays null.
                if (partsList.get(position).getPartNumber().isEmpty() || partsList.get(position).getFormattedPartnumber()
                        .isEmpty()) {
                    continue;
                }
                if (partsList.get(position).getImageUrl().isEmpty()) {
                    setCachedBitmap(position, Utils.getPlaceholderAsBitmap(getActivity()));
                    continue;
                }
                // Here we adapt to the two possible variants of the image path retrieved from the web.
                final String imageUrl;
                final int capturedPosition = position;
                final Bitmap[] capturedCache = bitmapCache;
                // A URL containing "http" is used as is. Any other value is appended directly to
                // the session's base URL with no separator added.
                if (partsList.get(position).getImageUrl().contains("http")) {
                    imageUrl = partsList.get(position).getImageUrl();
                } else {
                    imageUrl = SessionModel.INSTANCE.getCompleteBaseUrl() + partsList.get(position).getImageUrl();
                }
                Utils.loadBitmapAsync(getActivity(), imageUrl, bitmap -> {
                    // Identity comparison: setList installs a new array, so a download that
                    // finishes for an older list fails this check and is dropped.
                    if (capturedCache == bitmapCache) {
                        setCachedBitmap(capturedPosition, bitmap);
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The holder stored as the view's tag saves repeated findViewById
            // calls, and every field is rewritten below because a recycled view keeps the previous
            // row's values.
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rowlayout_parts_list, null);
                holder = new ViewHolder();
                holder.textViewPosition = convertView.findViewById(R.id.textViewPosNr);
                holder.textViewPartNumber = convertView.findViewById(R.id.textViewPNumber);
                holder.textViewFullName = convertView.findViewById(R.id.textViewPartFullName);
                holder.textViewFullNameLine2 = convertView.findViewById(R.id.textViewPartFullNameLine2);
                holder.textViewMountingTime = convertView.findViewById(R.id.textViewMountingTime);
                holder.textViewModel = convertView.findViewById(R.id.textViewPartModel);
                holder.textViewRemark = convertView.findViewById(R.id.textViewPartRemark);
                holder.textViewQuantity = convertView.findViewById(R.id.textViewPartQuantity);
                holder.buttonAdd = convertView.findViewById(R.id.buttonAddToCart);
                holder.buttonAdd.setFocusable(false); // To prevent control on list selection.
                holder.partImage = convertView.findViewById(R.id.imageViewImagePartIcon);
                holder.loadingLayout = convertView.findViewById(R.id.loadingLayoutAddToCart);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (partsList.size() >= position) {
                Position currentPosition = partsList.get(position);
                if (holder.textViewFullName != null) {
                    // Hotspot rows show a single name line with the second line hidden; full-list
                    // rows show the second line.
                    if (illustrationModel.isHotspotListOpen()) {
                        holder.textViewFullName.setMaxLines(1);
                        if (holder.textViewFullNameLine2 != null) {
                            holder.textViewFullNameLine2.setVisibility(View.GONE);
                        }
                    } else if (illustrationModel.isPartsListOpen()) {
                        if (holder.textViewFullNameLine2 != null) {
                            holder.textViewFullNameLine2.setVisibility(View.VISIBLE);
                        }
                    }
                    // Split the name over two lines if the second line is available.
                    if (holder.textViewFullNameLine2 != null && currentPosition.getName().size() > 0) {
                        holder.textViewFullName.setText(currentPosition.getName().get(0));
                        if (currentPosition.getName().size() > 1) {
                            holder.textViewFullNameLine2.setText(currentPosition.getName().get(1));
                        } else {
                            holder.textViewFullNameLine2.setText("");
                        }
                    } else {
                        holder.textViewFullName.setText(currentPosition.getNameJoined());
                    }
                }
                if (holder.textViewModel != null) {
                    holder.textViewModel.setText(currentPosition.getModelJoined());
                }
                if (holder.textViewRemark != null) {
                    holder.textViewRemark.setText(currentPosition.getNoticeJoined());
                }
                if (holder.textViewQuantity != null) {
                    holder.textViewQuantity.setText(currentPosition.getQuantityNeededJoined());
                }
                if (holder.textViewPosition != null) {
                    holder.textViewPosition.setText(currentPosition.getPagePosition());
                }
                // The first drawn row starts caching for all rows. Its slot is usually still null
                // at this point and fills in on the redraw that a finished download triggers.
                if (holder.partImage != null) {
                    if (!cachingTriggered) {
                        cacheImages();
                    }
                    holder.partImage.setImageBitmap(bitmapCache[position]);
                }
                if (holder.textViewPartNumber != null) {
                    // The formatted part number is preferred, with the raw number as fallback. A
                    // tab separates it from the trimmed prefix, and an empty prefix still leaves
                    // the leading tab.
                    String prefix = currentPosition.getPrefix().trim();
                    String tNr = currentPosition.getFormattedPartnumber();
                    if (tNr == null || tNr.isEmpty()) {
                        tNr = currentPosition.getPartNumber();
                    }

                    if (prefix.isEmpty()) {
                        holder.textViewPartNumber.setText("\t" + tNr);
                    } else {
                        holder.textViewPartNumber.setText(prefix + "\t" + tNr);
                    }
                }
                // The mounting time appears below a blank line and its label. An empty or blank
                // time clears the text, so a recycled row shows nothing.
                if (!currentPosition.getMountingTime().trim().isEmpty()) {
                    String mTime = "\n" + getActivity().getString(R.string.textMountingTime) + "\n" + currentPosition
                            .getMountingTime();
                    holder.textViewMountingTime.setText(mTime);
                } else {
                    holder.textViewMountingTime.setText("");
                }
                // The add button is usable only for orderable parts while the list is enabled. A
                // pressed button disables the list and redraws, which hides every row's button
                // until CartReadyTask enables the list again. Parts with a supersession get a red
                // tint, all others dark gray.
                if (currentPosition.isOrderable()) {
                    if (listView.isEnabled()) {
                        holder.buttonAdd.setEnabled(true);
                        if (currentPosition.hasSupersession()) {
                            holder.buttonAdd.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(
                                    R.color.etkatheme_color_warning_red)));
                        } else {
                            holder.buttonAdd.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(
                                    R.color.etkatheme_color_etka_8_dark_gray)));
                        }
                        // The button hides itself and shows the row's loading layout before the
                        // list is disabled and redrawn, so no second request can start from any
                        // row.
                        holder.buttonAdd.setOnClickListener(v -> {
                            holder.enableButton(false);
                            holder.loadingLayout.setVisibility(View.VISIBLE);
                            listView.setEnabled(false);
                            updateAdapter(); // To disable all residual buttons of the list.

                            // This is where ready is queried.
                            dispatchCartReadyTask(position);
                        });
                        // A long press shows what the button does instead of adding to the cart,
                        // and returning true stops a click from following.
                        holder.buttonAdd.setOnLongClickListener(v -> {
                            Utils.snackLong(getString(R.string.textAddToCart), getActivity()
                                    .findViewById(android.R.id.content));
                            return true;
                        });
                        holder.enableButton(true);
                        // INVISIBLE hides the row's loading layout while keeping its space in the
                        // row layout.
                        holder.loadingLayout.setVisibility(View.INVISIBLE);
                    } else {
                        holder.enableButton(false);
                    }
                } else {
                    holder.enableButton(false);
                }
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return partsList.size();
        }

        @Override
        public Position getItem(int position) {
            return partsList.get(position);
        }

        /**
         * The list is copied, and a new empty cache of matching size replaces the old one. This
         * resets lazy caching and causes downloads still pending for the previous list to be
         * dropped.
         */
        public void setList(List<Position> positions) {
            partsList = new ArrayList<>(positions);
            bitmapCache = new Bitmap[positions.size()];
            cachingTriggered = false;
        }

        /**
         * Returns null for rows whose image has not arrived yet or was never requested.
         */
        public Bitmap getItemImage(int position) {
            return bitmapCache[position];
        }

        @Override
        public long getItemId(int position) {
            // Row index as id; nothing in this adapter gives positions a stable id.
            return position;
        }

        /**
         * Row view references looked up once per inflated row and reused while the row view is
         * recycled.
         */
        private class ViewHolder {
            Button buttonAdd;
            RelativeLayout loadingLayout;
            TextView textViewPosition;
            TextView textViewPartNumber;
            TextView textViewFullName;
            TextView textViewFullNameLine2;
            TextView textViewMountingTime;
            TextView textViewModel;
            TextView textViewRemark;
            TextView textViewQuantity;
            ImageView partImage;

            /**
             * A disabled button is also made INVISIBLE, so it keeps its space in the row while
             * hidden.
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

}
