/*
 * Provides openPart, which the picture tests reuse, and checks part details of a superseded part:
 * prices, depot traffic lights, the supersession tab and replacement page, and the refresh paths
 * by menu and by swipe. assertSuperseded is the shared check, run after the first load and again
 * after each refresh. waitLoaded treats a load as finished once the page-loading layout is GONE.
 * The service PC test adds stock, location and dealer-price fields for both parts and the case
 * where no stock can be shown.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Part details, opened by a tap on the first part of a Golf brakes illustration: 615-010 holds
 * 1K0698151A (fitting parts, depot 1), 615-020 holds 1K0615301AA (depot 3, superseded by
 * 1K0615301AB, depot 1).
 */
public class PartDetailsTest extends AppTestCase {

    /**
     * Opens the illustration of the Golf's group 6, shows its whole parts list, taps the part in the
     * given row and waits for its details.
     */
    public static PartDetailsActivity openPart(int illustration, int row) throws Exception {
        // illustration picks the page of the pager, and row picks the part within that page's
        // list.
        IllustrationPagerActivity pager = IllustrationPagerTest.openPager(illustration);
        // The list is looked up before the menu switches to it.
        ListView parts = IllustrationPagerTest.page(pager).findViewById(R.id.listViewPartsSelection);
        shadowOf(pager).clickMenuItem(R.id.action_showList);
        // A null view, with row used both as position and as id, is enough to fire the list's
        // item-click listener.
        parts.performItemClick(null, row, row);
        // Built from the intent the pager started on the tap, then taken through create, start and
        // resume.
        PartDetailsActivity details = Robolectric.buildActivity(PartDetailsActivity.class,
                nextStartedActivity(pager)).setup().get();
        waitLoaded(details);
        return details;
    }

    private static void waitLoaded(PartDetailsActivity details) throws InterruptedException {
        // A GONE loading layout marks both the first load and any reload as finished.
        waitUntil("part details", () -> details.findViewById(R.id.layoutPageLoading).getVisibility() == View.GONE);
    }

    public static boolean menuShows(PartDetailsActivity details, int id) {
        // findItem returns null when the menu lacks the id, which makes this throw.
        return details.<Toolbar>findViewById(R.id.support_toolbar).getMenu().findItem(id).isVisible();
    }

    private static String text(View page, int id) {
        return String.valueOf(page.<TextView>findViewById(id).getText());
    }

    private static int light(View page) {
        // The resource the depot-state background was made from, for example a green or red
        // traffic light.
        return shadowOf(page.findViewById(R.id.imageViewPartDepotState).getBackground()).getCreatedFromResId();
    }

    private static void assertSuperseded(PartDetailsActivity details) {
        View original = details.findViewById(R.id.originalPartFragment);
        assertEquals("64,50 EUR", text(original, R.id.TextViewPartPrice));
        assertEquals(R.drawable.ic_trafficlight_red, light(original));
        // Read from the activity's content root, since the supersession text sits outside the
        // original part's fragment.
        assertEquals("Replaced by 1K0 615 301 AB", text(details.findViewById(android.R.id.content),
                R.id.SupersessionInfoText));
        // Robolectric's TabHost keeps its tab specs only in its shadow
        TabHost tabs = details.findViewById(android.R.id.tabhost);
        // The tab is found by its tag, which is the supersession title string.
        assertNotNull(shadowOf(tabs).getSpecByTag(details.getString(R.string.titleSupersession)));
        ViewPager replacement = details.findViewById(R.id.viewpagerPartDetails);
        // Exactly one replacement page.
        assertEquals(1, replacement.getAdapter().getCount());
        assertEquals("1K0 615 301 AB", text(replacement, R.id.TextViewPartNumber));
        assertEquals("66,00 EUR", text(replacement, R.id.TextViewPartPrice));
        // the replacement's own depot state (1), not the original's
        assertEquals(R.drawable.ic_trafficlight_green, light(replacement));
        // The fitting-parts menu entry is hidden for this superseded part.
        assertFalse(menuShows(details, R.id.action_fitting_parts));
    }

    @Test
    public void supersededPartShowsReplacementAndRefreshesByMenuAndSwipe() throws Exception {
        PartDetailsActivity details = openPart(1, 0);
        assertSuperseded(details);
        // no dealer price without the DealerPrice setting
        assertFalse(details.findViewById(R.id.TextViewPartDealerPrice).isShown());
        ViewPager pages = details.findViewById(R.id.viewpagerPartDetails);

        // A refresh empties the pager at once, before the reload fills it again.
        shadowOf(details).clickMenuItem(R.id.action_refresh);
        assertEquals(0, pages.getAdapter().getCount());
        waitLoaded(details);
        assertSuperseded(details);

        // a swipe ends in the refresh listener the screen gave its SwipeRefreshLayout
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(details.findViewById(R.id.swipe_container)))
                .onRefresh();
        // The swipe path empties the pager at once, just as the menu does.
        assertEquals(0, pages.getAdapter().getCount());
        waitLoaded(details);
        assertSuperseded(details);
    }

    @Test
    public void servicePcGivesStockLocationAndDealerPriceOfBothParts() throws Exception {
        useServicePc();
        // commit() writes the setting synchronously, before the part is opened.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DealerPrice", true).commit();
        PartDetailsActivity details = openPart(1, 0);
        assertSuperseded(details);
        View original = details.findViewById(R.id.originalPartFragment);
        // Stock 0 for the original, against 4 for the replacement below.
        assertEquals("0", text(original, R.id.TextViewPartStockState));
        assertEquals("A-01-02", text(original, R.id.TextViewPartLocation));
        assertEquals("39,50 EUR", text(original, R.id.TextViewPartDealerPrice));
        View replacement = details.findViewById(R.id.viewpagerPartDetails);
        assertEquals("4", text(replacement, R.id.TextViewPartStockState));
        assertEquals("A-01-03", text(replacement, R.id.TextViewPartLocation));
        assertEquals("41,20 EUR", text(replacement, R.id.TextViewPartDealerPrice));
        // With the setting on, the dealer price shows, unlike in the other test.
        assertTrue(replacement.findViewById(R.id.TextViewPartDealerPrice).isShown());

        // for N10461001 the service PC says its dealer management system is off: no stock shown
        PartDetailsActivity screw = openPart(0, 1);
        // The stock field stays empty rather than showing a number.
        assertEquals("", text(screw.findViewById(R.id.originalPartFragment), R.id.TextViewPartStockState));
        // Only the start is compared, so more text may follow the message.
        assertTrue(snack(screw).startsWith(screw.getString(R.string.messageErrorServiceInactiveDMS)));
    }
}
