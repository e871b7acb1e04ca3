/*
 * Exercises the main navigation screen for VINs sent through DirectAccessTest's helpers: the
 * select dialogs of an ambiguous VIN, taps on the car picture that highlight a zone and list its
 * categories, the front/back toggle, a tap with no reachable backend, a turned device and new
 * intents with another VIN. Tests wait for asynchronous results through waitUntil and judge
 * pictures by single pixels read with color. color masks off alpha and returns -1 while no large
 * enough bitmap is shown, and IllustrationPagerTest and IllustrationListTest use it as well.
 */
package com.obnefen.etkamobile.ui.catalog.navigation;

import static com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessTest.loggedIn;
import static com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.navigation.Zone;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessTest;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.util.RetainingPhotoView;
import com.obnefen.etkamobile.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/**
 * The main navigation: choosing EPIS type, market and model for an ambiguous VIN, the graphical
 * navigation on the car picture, turning the device, and another VIN sent to the open screen.
 */
public class MainNavigationTest extends AppTestCase {

    @Test
    public void ambiguousVinAsksEpisMarketAndModel() throws Exception {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
                query(loggedIn().get(), "WVWZZZ3CZ9E000003")).setup().get();
        // Three dialogs appear one after another, and each choice waits for the dialog that offers
        // its name.
        choose("PASSAT SALOON (3C2)");
        choose("EUROPE");
        choose("PASSAT 2.0 TDI");
        waitUntil("vehicle identified", () -> main.getIntent().hasExtra("identifiedVehicle"));

        Vehicle vehicle = (Vehicle) main.getIntent().getSerializableExtra("identifiedVehicle");
        // EPIS, market and model id of the chosen vehicle, joined with spaces.
        assertEquals("3101 RDW 3001", vehicle.getEpis() + " " + vehicle.getMarket() + " " + vehicle.getModelId());
        assertEquals("WVWZZZ3CZ9E000003  /  Passat  /  2009",
                ((TextView) main.findViewById(R.id.textViewFooter)).getText().toString());
        // Main group 1 is enabled only after identification completes.
        waitUntil("main group", () -> main.findViewById(R.id.imageButton_main_1).isEnabled());
    }

    /** Picks the named entry in the select dialog that shows next and confirms it. */
    private static void choose(String name) throws Exception {
        // An array lets the lambda keep the dialog it polled.
        Dialog[] shown = {null};
        // Polls until the latest dialog is showing and offers the name, so a previous dialog that
        // is still the latest one is not used.
        waitUntil("dialog with " + name, () -> (shown[0] = ShadowDialog.getLatestDialog()) != null
                && shown[0].isShowing() && radio(shown[0], name) != null);
        radio(shown[0], name).performClick();
        ((AlertDialog) shown[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View radio(Dialog dialog, String name) {
        RadioGroup group = dialog.findViewById(R.id.radio_group);
        // A dialog without the radio group gives null, and the caller keeps polling.
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            if (name.equals(((TextView) group.getChildAt(i)).getText().toString())) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void zoneTapListsCategoriesToggleSwitchesSideAndCategoryOpensItsIllustrations() throws Exception {
        MainNavigationActivity main = DirectAccessTest.identify(DirectAccessTest.GOLF);
        RetainingPhotoView photo = main.findViewById(R.id.imageViewGraphNav);
        ImageView toggle = main.findViewById(R.id.imageButton_toggle);
        ListView zones = main.findViewById(R.id.listViewGraphNavCategory);
        // The toggle shows the other side, so photo and toggle swap these two colours when the
        // side changes.
        waitUntil("front pictures", () -> color(photo, 0, 0) == 0xDDE4EE && color(toggle, 0, 0) == 0xE4DDEE);

        // golf_front 600x400: zone 01 is 40,120,200,140
        photo.getOnPhotoTapListener().onPhotoTap(photo, 140 / 600f, 190 / 400f);
        // The highlight is drawn into the picture, so the tapped pixel turns this colour.
        waitUntil("zone 01 highlighted", () -> color(photo, 140, 190) == 0xE03030);
        assertEquals("01", zones(zones));

        toggle.performClick();
        waitUntil("back pictures", () -> color(photo, 0, 0) == 0xE4DDEE && color(toggle, 0, 0) == 0xDDE4EE);
        // golf_back: zone 06 is 100,260,120,120
        photo.getOnPhotoTapListener().onPhotoTap(photo, 160 / 600f, 320 / 400f);
        waitUntil("zone 06 listed", () -> zones.getAdapter() != null && "06".equals(zones(zones)));

        // Clicking the only category starts the illustration list of its main group.
        zones.performItemClick(null, 0, 0);
        Intent list = nextStartedActivity(main);
        assertEquals(IllustrationListActivity.class.getName(), list.getComponent().getClassName());
        IllustrationListActivity illustrations = Robolectric.buildActivity(IllustrationListActivity.class, list).setup().get();
        waitUntil("615 illustrations", () -> ((GridView) illustrations.findViewById(R.id.gridViewIllustration)).getCount() == 2);
        assertEquals("Wheels and brakes", illustrations.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void zoneTapWithoutConnectionKeepsPictureAndEndsLoading() throws Exception {
        MainNavigationActivity main = DirectAccessTest.identify(DirectAccessTest.GOLF);
        RetainingPhotoView photo = main.findViewById(R.id.imageViewGraphNav);
        waitUntil("front picture", () -> color(photo, 0, 0) == 0xDDE4EE);
        // The loading layout belongs to the first GraphNavFragment the fragment manager holds.
        View loading = main.getSupportFragmentManager().getFragments().stream()
                .filter(GraphNavFragment.class::isInstance).findFirst().get().getView().findViewById(R.id.layoutPageLoading);
        waitUntil("pictures loaded", () -> loading.getVisibility() == View.GONE);

        // the backend can no longer be reached
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // This port becomes the http.proxyPort system property for the requests that follow.
        System.setProperty("http.proxyPort", String.valueOf(closed));
        photo.getOnPhotoTapListener().onPhotoTap(photo, 140 / 600f, 190 / 400f);
        // The loading layout is shown as soon as the tap is handled, before any answer.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitUntil("loading ended", () -> loading.getVisibility() == View.GONE);
        // After the failed request the front picture is still shown.
        assertEquals(0xDDE4EE, color(photo, 0, 0));
    }

    @Test
    public void rotatedMainGroupsOfferOnlyTheVehiclesGroups() throws Exception {
        ActivityController<MainNavigationActivity> controller = Robolectric.buildActivity(MainNavigationActivity.class,
                query(loggedIn().get(), DirectAccessTest.GOLF)).setup();
        MainNavigationActivity main = controller.get();
        waitUntil("vehicle identified", () -> main.getIntent().hasExtra("identifiedVehicle"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_nav));
        waitUntil("main groups", () -> main.findViewById(R.id.imageButton_main_6).isShown());

        // the device is turned; the screen handles it itself (configChanges)
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = main.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = main.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // The same instance must remain, since the screen handles the change without being
        // recreated.
        assertSame(main, controller.get());
        for (int i = 0; i < 10; i++) {
            // Ids of the buttons 0 to 9 are looked up by name.
            View button = main.findViewById(main.getResources().getIdentifier("imageButton_main_" + i, "id", main.getPackageName()));
            // Only groups 1, 6 and 9 are enabled and visible; the others are invisible rather than
            // gone.
            boolean listed = i == 1 || i == 6 || i == 9;
            assertEquals("group " + i, listed, button.isEnabled());
            assertEquals("group " + i, listed ? View.VISIBLE : View.INVISIBLE, button.getVisibility());
        }
    }

    @Test
    public void newIntentsReloadEachOtherVin() throws Exception {
        String audi = "WAUZZZ8K9BA000002";
        ActivityController<MainNavigationActivity> controller = Robolectric.buildActivity(MainNavigationActivity.class,
                query(loggedIn().get(), DirectAccessTest.GOLF)).setup();
        waitUntil("Golf", () -> footer(controller.get()).startsWith(DirectAccessTest.GOLF));

        // e.g. the cart opens the vehicle of another entry, then the first one again
        controller.newIntent(new Intent(controller.getIntent()).putExtra("vin", audi));
        waitUntil("Audi", () -> footer(controller.get()).startsWith(audi));
        MainNavigationActivity main = controller.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_nav));
        waitUntil("Audi's main groups", () -> main.findViewById(R.id.imageButton_main_6).isShown());
        // The Audi lacks group 9, so the Golf's groups must not be left over.
        assertFalse("the Golf's group 9", main.findViewById(R.id.imageButton_main_9).isEnabled());
        controller.newIntent(new Intent(controller.getIntent()).putExtra("vin", DirectAccessTest.GOLF));
        waitUntil("Golf again", () -> footer(controller.get()).startsWith(DirectAccessTest.GOLF));
    }

    private static String footer(MainNavigationActivity main) {
        return ((TextView) main.findViewById(R.id.textViewFooter)).getText().toString();
    }

    private static String zones(ListView list) {
        StringBuilder categories = new StringBuilder();
        // Concatenates the categories of all zones, e.g. "01" for one zone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            categories.append(((Zone) list.getAdapter().getItem(i)).getCategory());
        }
        return categories.toString();
    }

    /** The colour of a pixel of the picture a view shows, or -1 while it shows none that large. */
    public static int color(ImageView view, int x, int y) {
        Bitmap bitmap = Utils.getImageBitmapFrom(view);
        // Masking with 0xFFFFFF drops alpha, so callers compare plain RGB values.
        return bitmap != null && bitmap.getWidth() > x && bitmap.getHeight() > y ? bitmap.getPixel(x, y) & 0xFFFFFF : -1;
    }
}
