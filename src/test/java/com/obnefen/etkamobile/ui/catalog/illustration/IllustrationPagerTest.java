/*
 * Drives the app through Robolectric from login to the illustration pager of one vehicle, then
 * checks hotspot taps, the full parts list, part details, cart adds and the end of a page's
 * loading. openPager chains queryVin, the main navigation, the illustration list and the pager,
 * building each screen from the intent the previous one started. It waits at every step for the
 * data that arrives asynchronously before acting. page picks the view of the visible fragment, and
 * the tests look up the photo and the parts list in it. The cart tests read the shared
 * ShoppingCartModel.INSTANCE by the GOLF VIN, and queryVin polls the shared SessionModel.INSTANCE.
 */
package com.obnefen.etkamobile.ui.catalog.illustration;

import static com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationTest.color;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.SplashActivity;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsActivity;
import com.obnefen.etkamobile.util.RetainingPhotoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The illustration pager of the Golf's brakes group (615-010: pos 1 1K0698151A in hotspot 1, pos 2
 * N10461001 in hotspot 2 of the 800x600 picture).
 */
public class IllustrationPagerTest extends AppTestCase {

    /**
     * The VIN every test here queries, and the key under which the cart tests look up their
     * entries.
     */
    public static final String GOLF = "WVWZZZ1KZ8W000001";

    /**
     * Logs in, identifies the Golf as the direct-access screen has it done, opens main group 6 and
     * the illustration at the given index of its list, and waits for the page's picture.
     */
    public static IllustrationPagerActivity openPager(int index) throws Exception {
        // The intent comes from the direct-access screen's own start, so the main screen receives
        // the VIN the way the app passes it.
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, queryVin(GOLF))
                .setup().get();
        // Identification is asynchronous, and the main groups are only opened once the vehicle is
        // stored as this extra.
        waitUntil("vehicle", () -> main.getIntent().hasExtra("identifiedVehicle"));
        shadowOf(main).clickMenuItem(R.id.action_toggle_nav);
        waitUntil("main groups", () -> main.findViewById(R.id.imageButton_main_6).isShown());
        main.findViewById(R.id.imageButton_main_6).performClick();
        // Built from the intent that the click on group 6 started, so the list gets the main group
        // the app chose.
        Activity list = Robolectric.buildActivity(IllustrationListActivity.class, nextStartedActivity(main))
                .setup().get();
        GridView grid = list.findViewById(R.id.gridViewIllustration);
        // The grid fills asynchronously; with index 1 this waits for at least two cells before
        // clicking.
        waitUntil("illustrations", () -> grid.getCount() > index);
        // Position and id are both the index.
        grid.performItemClick(null, index, index);
        IllustrationPagerActivity pager = Robolectric.buildActivity(IllustrationPagerActivity.class,
                nextStartedActivity(list)).setup().get();
        // Both conditions are needed, because the picture can already be set while the loading
        // layout still covers the page.
        waitUntil("picture", () -> page(pager).<RetainingPhotoView>findViewById(R.id.imageViewSelection).hasImage()
                && page(pager).findViewById(R.id.layoutPageLoading).getVisibility() == View.GONE);
        return pager;
    }

    /**
     * Starts the app with the demo login saved, types the VIN on the direct-access screen and
     * presses the query button; returns the intent of the main-navigation screen it starts.
     */
    public static Intent queryVin(String vin) throws Exception {
        saveLogin();
        Robolectric.buildActivity(SplashActivity.class).setup();
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class,
                started(DirectAccessActivity.class)).setup().get();
        waitUntil("logged in", () -> SessionModel.INSTANCE.isLogged());
        direct.<TextView>findViewById(R.id.editTextVin).setText(vin);
        direct.findViewById(R.id.queryButton).performClick();
        return nextStartedActivity(direct);
    }

    /**
     * Waits for the app to start the given screen and drops the other starts seen on the way (the
     * splash restarts itself once when it first sets the app's language).
     */
    private static Intent started(Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            // Each poll drains every start recorded so far and keeps the last one for the wanted
            // screen, so the starts dropped here never reach later nextStartedActivity calls.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The view of the page the user sees. */
    public static View page(IllustrationPagerActivity pager) {
        // Only the page the user sees has its visible hint set; the fragment manager can also hold
        // pages that are off screen.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        // Fails the test when no page with a view is visible yet.
        throw new AssertionError("no visible page");
    }

    /**
     * Reads the adapter's item rather than a drawn row, so it works before the list lays out its
     * children.
     */
    private static String partAt(ListView parts, int row) {
        return ((Position) parts.getAdapter().getItem(row)).getPartNumber();
    }

    @Test
    public void hotspotNarrowsListToggleShowsAllAndPartOpensDetails() throws Exception {
        IllustrationPagerActivity pager = openPager(0);
        View page = page(pager);
        RetainingPhotoView photo = page.findViewById(R.id.imageViewSelection);
        ListView parts = page.findViewById(R.id.listViewPartsSelection);

        // a tap beside every hotspot finds no part
        photo.getOnPhotoTapListener().onPhotoTap(photo, 0.02f, 0.02f);
        // The miss is reported as a snackbar with the no-part message.
        waitUntil("miss message", () -> snack(pager).equals(pager.getString(R.string.messageErrorNoPartPosition)));

        // centre of hotspot 2 (450,150 120x120)
        photo.getOnPhotoTapListener().onPhotoTap(photo, 510f / 800, 210f / 600);
        // The adapter stays null until the hotspot's answer arrives.
        waitUntil("hotspot list", () -> parts.getAdapter() != null && parts.getAdapter().getCount() == 1);
        assertEquals("N10461001", partAt(parts, 0));

        // There is no wait after this click, so the list of both positions must be in place as
        // soon as the menu item is handled.
        shadowOf(pager).clickMenuItem(R.id.action_showList);
        assertEquals(2, parts.getAdapter().getCount());
        assertEquals("1K0698151A", partAt(parts, 0));

        // The details intent carries the row's Position as the "part" extra, including the
        // illustration's btref.
        parts.performItemClick(null, 0, 0);
        Intent details = nextStartedActivity(pager);
        assertEquals(PartDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1K0698151A", ((Position) details.getSerializableExtra("part")).getPartNumber());
        assertEquals("615-010", ((Position) details.getSerializableExtra("part")).getBtref());
    }

    @Test
    public void hotspotTapCancelledByLeavingIsAnsweredAgainAfterReturning() throws Exception {
        IllustrationPagerActivity pager = openPager(0);
        View page = page(pager);
        RetainingPhotoView photo = page.findViewById(R.id.imageViewSelection);
        ListView parts = page.findViewById(R.id.listViewPartsSelection);

        // the user taps hotspot 2 and leaves the screen before the answer comes
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        photo.getOnPhotoTapListener().onPhotoTap(photo, 510f / 800, 210f / 600);
        // Passing null restores the normal executor, so the tap after returning is really
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pager);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pager);
        // Runs everything that pausing and resuming queued on the main thread before the second
        // tap.
        shadowOf(Looper.getMainLooper()).idle();

        // The same tap must now yield the one-part list and hide the loading layout despite the
        // earlier unanswered request.
        photo.getOnPhotoTapListener().onPhotoTap(photo, 510f / 800, 210f / 600);
        waitUntil("hotspot list", () -> parts.getAdapter() != null && parts.getAdapter().getCount() == 1
                && page.findViewById(R.id.layoutPageLoading).getVisibility() == View.GONE);
        assertEquals("N10461001", partAt(parts, 0));
    }

    @Test
    public void pictureShownWithoutAnimationsEndsTheLoading() throws Exception {
        // Committed before openPager so the pager reads the setting when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("deactivateAnimations", true).commit();
        // waits for the picture and for the loading layout to go
        IllustrationPagerActivity pager = openPager(0);
        // The ready layout must be visible once the picture is shown with animations off.
        assertEquals(View.VISIBLE, page(pager).findViewById(R.id.layoutPageReady).getVisibility());
    }

    @Test
    public void hotspotListAnsweredWhileFullListLoadsItsPicturesShowsItsOwnPicture() throws Exception {
        IllustrationPagerActivity pager = openPager(0);
        View page = page(pager);
        RetainingPhotoView photo = page.findViewById(R.id.imageViewSelection);
        ListView parts = page.findViewById(R.id.listViewPartsSelection);

        // hotspot 2 is tapped, and its answer comes in while the full list, opened meanwhile, draws
        // its rows and starts loading the pictures of both parts
        photo.getOnPhotoTapListener().onPhotoTap(photo, 510f / 800, 210f / 600);
        // Polls every 25 ms, at most 400 times (10 s), until the pool has no active or queued
        // task, so the tap's background work is finished before the full list opens.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            Thread.sleep(25);
        }
        shadowOf(pager).clickMenuItem(R.id.action_showList);
        // Building the view of row 1 starts loading that part's picture, as the list would while
        // drawing both rows.
        parts.getAdapter().getView(1, null, parts);

        // The one remaining row must show this exact pixel colour at 0,0, which a picture loaded
        // for the other part would not.
        waitUntil("hotspot list with its picture", () -> parts.getChildCount() == 1
                && color((ImageView) parts.getChildAt(0).findViewById(R.id.imageViewImagePartIcon), 0, 0) == 0x6C6C6C);
        assertEquals("N10461001", partAt(parts, 0));
    }

    @Test
    public void addToCartFromPartsListAddsOnePiece() throws Exception {
        IllustrationPagerActivity pager = openPager(0);
        ListView parts = page(pager).findViewById(R.id.listViewPartsSelection);
        shadowOf(pager).clickMenuItem(R.id.action_showList);
        // The full list of this illustration has two positions, and its rows are drawn
        // asynchronously.
        waitUntil("rows", () -> parts.getChildCount() == 2);

        parts.getChildAt(0).findViewById(R.id.buttonAddToCart).performClick();
        // The cart is written asynchronously, so the entry is awaited before it is counted.
        waitUntil("cart entry", () -> !ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF).isEmpty());
        List<ShoppingCartEntry> cart = ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF);
        assertEquals(1, cart.size());
        assertEquals("1K0698151A", cart.get(0).getPartNumber());
        assertEquals(1, cart.get(0).getQuantityInCart());
        // Only the start of the message is compared, since text may follow the added-to-cart
        // string.
        waitUntil("message", () -> snack(pager).startsWith(pager.getString(R.string.messageAddedToCart)));
    }

    @Test
    public void addToCartOfPartNotCartReadyOpensDetailsInstead() throws Exception {
        // The second illustration of the list has a single position.
        IllustrationPagerActivity pager = openPager(1);
        ListView parts = page(pager).findViewById(R.id.listViewPartsSelection);
        shadowOf(pager).clickMenuItem(R.id.action_showList);
        waitUntil("rows", () -> parts.getChildCount() == 1);

        // the stand-in answers 1K0615301AA (superseded) as not cart ready
        parts.getChildAt(0).findViewById(R.id.buttonAddToCart).performClick();
        // A details screen is started instead of a cart add, and the cart for GOLF stays empty.
        Intent details = nextStartedActivity(pager);
        assertEquals(PartDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1K0615301AA", ((Position) details.getSerializableExtra("part")).getPartNumber());
        assertEquals(0, ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF).size());
    }
}
