package com.obnefen.etkamobile.ui.catalog.navigation;

import static com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessTest.loggedIn;
import static com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessTest.query;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The main navigation: choosing EPIS type, market and model for an ambiguous VIN, and the
 * graphical navigation on the car picture.
 */
public class MainNavigationTest extends AppTestCase {

    @Test
    public void ambiguousVinAsksEpisMarketAndModel() throws Exception {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
                query(loggedIn().get(), "WVWZZZ3CZ9E000003")).setup().get();
        choose("PASSAT SALOON (3C2)");
        choose("EUROPE");
        choose("PASSAT 2.0 TDI");
        waitUntil("vehicle identified", () -> main.getIntent().hasExtra("identifiedVehicle"));

        Vehicle vehicle = (Vehicle) main.getIntent().getSerializableExtra("identifiedVehicle");
        assertEquals("3101 RDW 3001", vehicle.getEpis() + " " + vehicle.getMarket() + " " + vehicle.getModelId());
        assertEquals("WVWZZZ3CZ9E000003  /  Passat  /  2009",
                ((TextView) main.findViewById(R.id.textViewFooter)).getText().toString());
        waitUntil("main group", () -> main.findViewById(R.id.imageButton_main_1).isEnabled());
    }

    /** Picks the named entry in the select dialog that shows next and confirms it. */
    private static void choose(String name) throws Exception {
        Dialog[] shown = {null};
        waitUntil("dialog with " + name, () -> (shown[0] = ShadowDialog.getLatestDialog()) != null
                && shown[0].isShowing() && radio(shown[0], name) != null);
        radio(shown[0], name).performClick();
        ((AlertDialog) shown[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View radio(Dialog dialog, String name) {
        RadioGroup group = dialog.findViewById(R.id.radio_group);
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
        waitUntil("front pictures", () -> color(photo, 0, 0) == 0xDDE4EE && color(toggle, 0, 0) == 0xE4DDEE);

        // golf_front 600x400: zone 01 is 40,120,200,140
        photo.getOnPhotoTapListener().onPhotoTap(photo, 140 / 600f, 190 / 400f);
        waitUntil("zone 01 highlighted", () -> color(photo, 140, 190) == 0xE03030);
        assertEquals("01", zones(zones));

        toggle.performClick();
        waitUntil("back pictures", () -> color(photo, 0, 0) == 0xE4DDEE && color(toggle, 0, 0) == 0xDDE4EE);
        // golf_back: zone 06 is 100,260,120,120
        photo.getOnPhotoTapListener().onPhotoTap(photo, 160 / 600f, 320 / 400f);
        waitUntil("zone 06 listed", () -> zones.getAdapter() != null && "06".equals(zones(zones)));

        zones.performItemClick(null, 0, 0);
        Intent list = nextStartedActivity(main);
        assertEquals(IllustrationListActivity.class.getName(), list.getComponent().getClassName());
        IllustrationListActivity illustrations = Robolectric.buildActivity(IllustrationListActivity.class, list).setup().get();
        waitUntil("615 illustrations", () -> ((GridView) illustrations.findViewById(R.id.gridViewIllustration)).getCount() == 2);
        assertEquals("Wheels and brakes", illustrations.getSupportActionBar().getTitle().toString());
    }

    private static String zones(ListView list) {
        StringBuilder categories = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            categories.append(((Zone) list.getAdapter().getItem(i)).getCategory());
        }
        return categories.toString();
    }

    /** The colour of a pixel of the picture a view shows, or -1 while it shows none that large. */
    public static int color(ImageView view, int x, int y) {
        Bitmap bitmap = Utils.getImageBitmapFrom(view);
        return bitmap != null && bitmap.getWidth() > x && bitmap.getHeight() > y ? bitmap.getPixel(x, y) & 0xFFFFFF : -1;
    }
}
