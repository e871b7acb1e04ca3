/*
 * Walks the app's screens with Robolectric the way a user reaches them and checks the navigation
 * drawer on each one. checkDrawer opens the drawer through the toolbar's home item and checks
 * every row: a null expected entry means the row is dimmed to alpha 0.2, any other entry means it
 * is fully opaque. It then taps each active row to see which screen it starts or whether the
 * screen closes. The intents it returns, and those from nextStartedActivity, feed start to build
 * the next screen, so each test's steps depend on their order. mainNavigation and illustrationList
 * build the shared paths, and the cart state the cart row reflects lives in
 * ShoppingCartModel.INSTANCE.
 */
package com.obnefen.etkamobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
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
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsActivity;
import com.obnefen.etkamobile.ui.settings.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The navigation drawer of each screen that has one, reached as a user reaches the screens. Each
 * row is either dimmed or, tapped, opens its screen ("" stays on this screen, "back" closes it).
 */
public class DrawerTest extends AppTestCase {

    /**
     * Short class names a tapped row is expected to open. The values passed to checkDrawer follow
     * the row order direct access, main navigation, illustration list, illustration pager,
     * functions, cart, preferences.
     */
    private static final String DIRECT = "DirectAccessActivity", MAIN = "MainNavigationActivity",
            LIST = "IllustrationListActivity", PAGER = "IllustrationPagerActivity", FUNCTIONS = "FunctionsActivity",
            CART = "ShoppingCartActivity", PREFS = "AppPreferencesActivity";

    @Test
    public void loggedOutLoginScreen() throws Exception {
        // Without a saved login, direct access starts the login screen next, which is built from
        // that intent.
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStartedActivity(direct)).setup().get();
        // Logged out, only the preferences row is active and the other six are dimmed.
        checkDrawer(login, null, null, null, null, null, null, PREFS);
        // With no connection, the header's service line holds the error message and the account
        // and user lines are empty.
        checkHeader(login, login.getString(R.string.messageErrorNoConnection), "", "");
    }

    @Test
    public void functionScreens() throws Exception {
        MainNavigationActivity main = mainNavigation();
        // On the catalogue the first row closes the screen and the second stays on it. next[4] is
        // the intent the functions row started.
        Intent[] next = checkDrawer(main, "back", "", null, null, FUNCTIONS, null, PREFS);

        FunctionsActivity functions = start(FunctionsActivity.class, next[4]);
        // Waits for the custom parts card to be shown before reading the drawer and clicking the
        // card.
        waitUntil("the service PC", () -> functions.findViewById(R.id.cardViewCustomParts).getVisibility() == View.VISIBLE);
        checkDrawer(functions, DIRECT, MAIN, null, null, "", null, PREFS);
        functions.findViewById(R.id.cardViewCustomParts).performClick();
        // Unlike the functions screen, custom parts keeps the main navigation row dimmed.
        checkDrawer(start(CustomPartsActivity.class, nextStartedActivity(functions)), DIRECT, null, null, null, "", null, PREFS);
        functions.findViewById(R.id.cardViewSWParts).performClick();
        SWPartsCategoriesActivity categories = start(SWPartsCategoriesActivity.class, nextStartedActivity(functions));
        checkDrawer(categories, DIRECT, MAIN, null, null, "", null, PREFS);
        RecyclerView categoryList = categories.findViewById(R.id.recyclerViewSWPartsCats);
        waitUntil("the categories", () -> categoryList.getChildCount() > 0);
        categoryList.getChildAt(0).performClick();
        // On the SW parts list the functions row opens the functions screen, whereas on the
        // categories screen it stays.
        checkDrawer(start(SWPartsActivity.class, nextStartedActivity(categories)), DIRECT, MAIN, null, null, FUNCTIONS, null, PREFS);
    }

    @Test
    public void illustrationScreens() throws Exception {
        IllustrationListActivity list = illustrationList();
        AdapterView<?> grid = list.findViewById(R.id.gridViewIllustration);
        checkDrawer(list, DIRECT, MAIN, "", null, FUNCTIONS, null, PREFS);
        // Position 0 opens the pager on the grid's first illustration.
        grid.performItemClick(null, 0, 0);

        // a part of the illustration goes into the cart, a tap on it opens its details
        IllustrationPagerActivity pager = start(IllustrationPagerActivity.class, nextStartedActivity(list));
        // Switches the pager to its parts list through the menu item, with 0 as the feature id.
        pager.onMenuItemSelected(0, new RoboMenuItem(R.id.action_showList));
        ListView parts = pager.findViewById(R.id.listViewPartsSelection);
        waitUntil("the parts", () -> parts.getCount() > 0);
        // The row is built through the adapter rather than read from the list, so its button
        // exists even if the list has not laid out its children.
        parts.getAdapter().getView(0, null, parts).findViewById(R.id.buttonAddToCart).performClick();
        // The drawer's cart row becomes active only once this part is in the cart. On the list
        // screen above it was dimmed.
        waitUntil("the part in the cart", () -> !ShoppingCartModel.INSTANCE.isEmpty());
        parts.performItemClick(null, 0, 0);
        PartDetailsActivity details = start(PartDetailsActivity.class, nextStartedActivity(pager));
        // Called only after the details intent was taken, because checkDrawer clears the queue of
        // started activities before it taps rows.
        checkDrawer(pager, DIRECT, MAIN, "back", "", FUNCTIONS, CART, PREFS);

        // Both the visible fitting parts item and the end of loading are awaited before the item
        // is selected.
        waitUntil("the fitting parts", () -> shadowOf(details).getOptionsMenu().findItem(R.id.action_fitting_parts).isVisible()
                && details.findViewById(R.id.layoutPageLoading).getVisibility() == View.GONE);
        details.onOptionsItemSelected(shadowOf(details).getOptionsMenu().findItem(R.id.action_fitting_parts));
        FittingPartsActivity fitting = start(FittingPartsActivity.class, nextStartedActivity(details));
        // next[5] is the intent the cart row started from the details screen.
        Intent[] next = checkDrawer(details, DIRECT, MAIN, LIST, "back", FUNCTIONS, CART, PREFS);
        // Fitting parts lies one step further, so here the pager row opens the pager instead of
        // going back.
        checkDrawer(fitting, DIRECT, MAIN, LIST, PAGER, FUNCTIONS, CART, PREFS);
        checkDrawer(start(ShoppingCartActivity.class, next[5]), DIRECT, MAIN, LIST, PAGER, FUNCTIONS, "", PREFS);
    }

    /** The illustration list of the Golf's main group 6, opened from the main groups, once loaded. */
    private IllustrationListActivity illustrationList() throws Exception {
        // Page 1 of the catalogue's pager holds the main group buttons. Idling the main looper
        // runs the page change before button 6 is clicked.
        MainNavigationActivity main = mainNavigation();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.imageButton_main_6).performClick();
        IllustrationListActivity list = start(IllustrationListActivity.class, nextStartedActivity(main));
        AdapterView<?> grid = list.findViewById(R.id.gridViewIllustration);
        waitUntil("the illustrations", () -> grid.getCount() > 0);
        return list;
    }

    @Test
    public void illustrationScreenWithoutVehicle() throws Exception {
        IllustrationListActivity list = illustrationList();
        AdapterView<?> grid = list.findViewById(R.id.gridViewIllustration);
        grid.performItemClick(null, 0, 0);
        // The intent the grid tap started is changed before the pager is built from it.
        Intent illustrations = nextStartedActivity(list);
        // the illustration screen started without the vehicle
        illustrations.removeExtra("identifiedVehicle");

        IllustrationPagerActivity pager = start(IllustrationPagerActivity.class, illustrations);
        // Without a vehicle, the cart action only shows the empty-cart message.
        pager.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        assertEquals(pager.getString(R.string.textCartEmpty), snack(pager));
        // Without a vehicle, the main navigation, functions and cart rows are dimmed.
        checkDrawer(pager, DIRECT, null, "back", "", null, null, PREFS);
    }

    /** Starts the app with a saved login and the service PC, and queries the Golf's VIN. */
    private MainNavigationActivity mainNavigation() throws Exception {
        // Both are set up before the splash screen starts.
        saveLogin();
        useServicePc();
        SplashActivity splash = start(SplashActivity.class, null);
        DirectAccessActivity direct = start(DirectAccessActivity.class, nextStartedActivity(splash));
        // Before any vehicle is known, the direct access row stays on its screen and preferences
        // is the only other active row.
        checkDrawer(direct, "", null, null, null, null, null, PREFS);
        // The header shows the saved login's service address, account and user.
        checkHeader(direct, "http://dev.etkamobile.example.com", "1000", "demo");
        ((TextView) direct.findViewById(R.id.editTextVin)).setText("WVWZZZ1KZ8W000001");
        direct.findViewById(R.id.queryButton).performClick();
        MainNavigationActivity main = start(MainNavigationActivity.class, nextStartedActivity(direct));
        // The catalogue loads the vehicle asynchronously. The wait ends once its data model holds
        // it.
        waitUntil("the vehicle", () -> main.dataModel.identifiedVehicle != null);
        return main;
    }

    /**
     * setup() runs the activity through create, start and resume and makes it visible. A null
     * intent builds it without extras.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the drawer as the toolbar's home button does and checks its rows; returns what each tap started. */
    private static Intent[] checkDrawer(BaseActivity activity, String... opens) {
        // Opens the drawer as the toolbar's home button does. Idling the main looper lets the
        // drawer handle the open.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the activities started so far, so each getNextStartedActivity below sees only the
        // tap just made. Callers must take any earlier intent before calling.
        shadowOf(activity).clearNextStartedActivities();
        ListView rows = activity.findViewById(R.id.drawerList);
        // Entries stay null for dimmed rows and for taps that started nothing.
        Intent[] started = new Intent[opens.length];
        for (int i = 0; i < opens.length; i++) {
            // Each row is built fresh through the adapter, so rows that are off screen can be
            // checked too.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals("row " + i, opens[i] == null ? 0.2f : 1f, row.findViewById(R.id.textViewDrawerItem).getAlpha(), 0);
            ImageView icon = row.findViewById(R.id.imageViewDrawerItem);
            // The icon's effective opacity is the view alpha times the image alpha over 255. View
            // alpha 1 with image alpha 51 gives 0.2, and so does view alpha 0.2 with image alpha
            // 255.
            assertEquals("icon " + i, opens[i] == null ? 0.2f : 1f, icon.getAlpha() * icon.getImageAlpha() / 255, 0);
            if (opens[i] != null) {
                // Records whether the screen was still open before this tap, so "back" is reported
                // only for the tap that finished it. Once a row has closed the screen, later rows
                // that start nothing read as "".
                boolean open = !activity.isFinishing();
                rows.performItemClick(row, i, i);
                started[i] = shadowOf(activity).getNextStartedActivity();
                // The regex strips everything up to the last dot, so
                // ".catalog.navigation.MainNavigationActivity" becomes "MainNavigationActivity".
                String opened = started[i] != null ? started[i].getComponent().getShortClassName().replaceAll(".*\\.", "")
                        : open && activity.isFinishing() ? "back" : "";
                assertEquals("row " + i + " of " + activity.getLocalClassName(), opens[i], opened);
            }
        }
        return started;
    }

    /**
     * Reads the service, account and user texts from the drawer pane.
     */
    private static void checkHeader(Activity activity, String service, String account, String user) {
        View header = activity.findViewById(R.id.drawerPane);
        assertEquals(service, ((TextView) header.findViewById(R.id.service)).getText().toString());
        assertEquals(account, ((TextView) header.findViewById(R.id.editTextAccount)).getText().toString());
        assertEquals(user, ((TextView) header.findViewById(R.id.user)).getText().toString());
    }
}
