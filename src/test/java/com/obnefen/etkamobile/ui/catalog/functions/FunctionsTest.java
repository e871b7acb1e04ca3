/*
 * Robolectric tests that reach the functions screen of the identified Golf through the main
 * navigation drawer. One walks the service and wear parts tabs to a wear part, adds it to the
 * shared ShoppingCartModel and opens its details. One swaps the AsyncTask executor so loads get
 * stuck while the categories screen is paused or recreated, then checks that the screens load
 * again and that the recreated parts screen still fills the Golf's cart. One uses the service PC
 * to query a custom part, then checks the part details and the field's suggestions.
 */
package com.obnefen.etkamobile.ui.catalog.functions;

import static com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerTest.GOLF;
import static com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerTest.queryVin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions screen of the Golf, reached by the drawer of the main navigation: service and wear
 * parts (wear tab: WIPER -> 1K0955425A), and custom parts asked of the service PC.
 */
public class FunctionsTest extends AppTestCase {

    /**
     * Identifies the Golf through IllustrationPagerTest.queryVin and waits for the vehicle. It
     * then picks drawer item 4 and builds the screen that item starts as the functions screen.
     */
    private static FunctionsActivity openFunctions() throws Exception {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, queryVin(GOLF))
                .setup().get();
        waitUntil("vehicle", () -> main.getIntent().hasExtra("identifiedVehicle"));
        // performItemClick with a null view still reaches the drawer's item click listener for
        // position 4.
        main.<ListView>findViewById(R.id.drawerList).performItemClick(null, 4, 4);
        return Robolectric.buildActivity(FunctionsActivity.class, nextStartedActivity(main)).setup().get();
    }

    @Test
    public void wearPartsCategoryListsPartsToAddOrOpen() throws Exception {
        FunctionsActivity functions = openFunctions();
        // The service and wear parts card starts the categories screen, whose intent is taken
        // next.
        functions.findViewById(R.id.cardViewSWParts).performClick();
        SWPartsCategoriesActivity categories = Robolectric.buildActivity(SWPartsCategoriesActivity.class,
                nextStartedActivity(functions)).setup().get();
        ViewPager pages = categories.findViewById(R.id.viewpager);
        // Waits for the pager adapter and its two pages, one per tab.
        waitUntil("category tabs", () -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        // Robolectric's TabHost keeps its tab specs only in its shadow
        TabHost tabs = categories.findViewById(android.R.id.tabhost);
        assertNotNull(shadowOf(tabs).getSpecByTag("Service parts"));
        assertNotNull(shadowOf(tabs).getSpecByTag("Wear parts"));
        // Without useServicePc the custom parts card stays hidden; the last test shows it with the
        // service PC.
        assertFalse(functions.findViewById(R.id.cardViewCustomParts).isShown());

        // Switching the tab moves the pager as well, so the wear page's fragment is found at index
        // 1.
        tabs.setCurrentTab(1);
        assertEquals(1, pages.getCurrentItem());
        RecyclerView wear = ((SWPartsCategoriesActivity.PagerAdapter) pages.getAdapter()).getItem(1).getView()
                .findViewById(R.id.recyclerViewSWPartsCats);
        // There is one wear category row, and clicking it starts the parts screen.
        waitUntil("wear categories", () -> wear.getChildCount() == 1);
        TextView category = wear.getChildAt(0).findViewById(R.id.textViewCategoryName);
        assertEquals("Wiper blades", category.getText().toString());
        wear.getChildAt(0).performClick();

        SWPartsActivity parts = Robolectric.buildActivity(SWPartsActivity.class, nextStartedActivity(categories))
                .setup().get();
        ListView list = parts.findViewById(R.id.listViewSWParts);
        waitUntil("wear parts", () -> list.getChildCount() == 1);
        // The list adapter's items are Position objects.
        assertEquals("1K0955425A", ((Position) list.getAdapter().getItem(0)).getPartNumber());

        // Adding a part creates one cart entry for the Golf with quantity 1, plus a snackbar
        // beginning with the added-to-cart text.
        list.getChildAt(0).findViewById(R.id.buttonAddToCart).performClick();
        waitUntil("cart entry", () -> !ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF).isEmpty());
        List<ShoppingCartEntry> cart = ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF);
        assertEquals("1K0955425A", cart.get(0).getPartNumber());
        assertEquals(1, cart.get(0).getQuantityInCart());
        waitUntil("added message", () -> snack(parts).startsWith(parts.getString(R.string.messageAddedToCart)));

        // A click on the row itself, not on its button, opens the part details with the Position
        // in the part extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = nextStartedActivity(parts);
        assertEquals(PartDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1K0955425A", ((Position) details.getSerializableExtra("part")).getPartNumber());
    }

    @Test
    public void servicePartsScreensLoadAfterLeavingAndTurning() throws Exception {
        FunctionsActivity functions = openFunctions();
        functions.findViewById(R.id.cardViewSWParts).performClick();
        Intent categories = nextStartedActivity(functions);

        // the user leaves the screen while its categories are still asked for, and comes back
        List<Runnable> waiting = new ArrayList<>();
        // Every AsyncTask runnable is only collected in waiting and never run, so the category
        // load begun during setup never finishes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<SWPartsCategoriesActivity> left = Robolectric.buildActivity(SWPartsCategoriesActivity.class,
                categories).setup().pause();
        // Ends the override so later tasks run; the resumed screen has to start its load again for
        // the pager to get an adapter.
        ShadowPausedAsyncTask.overrideExecutor(null);
        left.resume();
        waitUntil("categories after coming back", () -> left.get().<ViewPager>findViewById(R.id.viewpager).getAdapter() != null);

        // the device is turned while the categories are still asked for
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<SWPartsCategoriesActivity> turned = Robolectric.buildActivity(SWPartsCategoriesActivity.class,
                categories).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // recreate destroys the screen and builds a new instance, as on turning; the new instance
        // must load the categories itself, since the first load never ran.
        turned.recreate();
        RecyclerView service = turned.get().findViewById(R.id.recyclerViewSWPartsCats);
        waitUntil("categories after turning", () -> service.getChildCount() == 1);

        // the parts screen, turned, still adds to the vehicle's cart
        service.getChildAt(0).performClick();
        ActivityController<SWPartsActivity> parts = Robolectric.buildActivity(SWPartsActivity.class,
                nextStartedActivity(turned.get())).setup();
        waitUntil("service parts", () -> parts.get().<ListView>findViewById(R.id.listViewSWParts).getChildCount() == 1);
        // The parts screen is recreated once its row shows, and the list is then looked up again
        // on the new instance.
        parts.recreate();
        ListView list = parts.get().findViewById(R.id.listViewSWParts);
        waitUntil("service parts after turning", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.buttonAddToCart).performClick();
        waitUntil("cart entry", () -> !ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF).isEmpty());
        // 06J115403Q is the one service part listed, and its cart entry still goes under the
        // Golf's VIN after recreation.
        assertEquals("06J115403Q", ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF).get(0).getPartNumber());
    }

    @Test
    public void customPartAskedOfServicePcOpensDetailsAndJoinsSuggestions() throws Exception {
        useServicePc();
        FunctionsActivity functions = openFunctions();
        View card = functions.findViewById(R.id.cardViewCustomParts);
        // With the service PC in use the custom parts card shows, though not necessarily as soon
        // as setup returns, hence the wait.
        waitUntil("custom parts card", card::isShown);
        card.performClick();

        ActivityController<CustomPartsActivity> controller = Robolectric.buildActivity(CustomPartsActivity.class,
                nextStartedActivity(functions)).setup();
        CustomPartsActivity custom = controller.get();
        custom.<TextView>findViewById(R.id.editTextCustomPart).setText("1K0698151A");
        // The query opens the part details for the typed number, whose intent is taken next.
        custom.findViewById(R.id.queryButton).performClick();

        PartDetailsActivity details = Robolectric.buildActivity(PartDetailsActivity.class, nextStartedActivity(custom))
                .setup().get();
        View part = details.findViewById(R.id.originalPartFragment);
        assertEquals("1K0698151A", part.<TextView>findViewById(R.id.TextViewPartNumber).getText().toString());
        assertEquals("6", part.<TextView>findViewById(R.id.TextViewPartStockState).getText().toString());
        assertEquals("A-01-01", part.<TextView>findViewById(R.id.TextViewPartLocation).getText().toString());

        // After a pause and resume, the queried number appears exactly once among the field's
        // suggestions.
        controller.pause().resume();
        AutoCompleteTextView suggestions = custom.findViewById(R.id.editTextCustomPart);
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("1K0698151A", suggestions.getAdapter().getItem(0));
    }
}
