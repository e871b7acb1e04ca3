/*
 * Checks the illustration list screen opened from main group 6 and from a toolbar search: the grid
 * cells and their thumbnails, the info dialog and how it disables the grid, the dialog being shown
 * again after the activity is rebuilt from a saved Bundle, and the search title, search pattern
 * and pager footer. Each test first obtains the start intent, through brakesList or through
 * identify and a submitted search, then builds the list activity from it and waits for the cells,
 * which arrive asynchronously. text and the color helper from MainNavigationTest read what the
 * cells and dialogs show.
 */
package com.obnefen.etkamobile.ui.catalog.illustrationlist;

import static com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessTest.GOLF;
import static com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessTest.identify;
import static com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationTest.color;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The illustration list of a main group with its details dialog, and of a search from the toolbar.
 */
public class IllustrationListTest extends AppTestCase {

    @Test
    public void mainGroupListsItsIllustrationsAndInfoShowsDetails() throws Exception {
        IllustrationListActivity list = Robolectric.buildActivity(IllustrationListActivity.class, brakesList())
                .setup().get();
        GridView grid = list.findViewById(R.id.gridViewIllustration);
        // Waits for both cells and for the second cell's thumbnail to have this pixel colour at
        // 0,0, so the thumbnails are loaded too.
        waitUntil("cells with thumbnails", () -> grid.getChildCount() == 2
                && color((ImageView) grid.getChildAt(1).findViewById(R.id.imageViewGrid), 0, 0) == 0xE0E0F0);
        assertEquals("Brakes", list.getSupportActionBar().getTitle().toString());
        View cell = grid.getChildAt(0);
        // Title and description come from separate views and are joined with one space for the
        // comparison.
        assertEquals("615-010 Brake pads, front", text(cell, R.id.textViewIllustrationTitle) + " "
                + text(cell, R.id.textViewIllustrationDesc));

        cell.findViewById(R.id.buttonInfo).performClick();
        waitUntil("details dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog details = ShadowDialog.getLatestDialog();
        // The root view of one known view of the dialog is the container for the other lookups.
        View content = details.findViewById(R.id.textViewIllustrationType).getRootView();
        // The description is trimmed because its text may carry surrounding whitespace.
        assertEquals("615-010 Brake pads, front Front brake", text(content, R.id.textViewIllustrationType) + " "
                + text(content, R.id.textViewIllustrationName) + " " + text(content, R.id.textViewIllustrationDescription).trim());
        // The grid is disabled while the dialog shows and enabled again once it closes.
        assertFalse(grid.isEnabled());
        content.findViewById(R.id.closeButton).performClick();
        waitUntil("dialog closed", () -> !details.isShowing());
        assertTrue(grid.isEnabled());
    }

    @Test
    public void detailsDialogOpenWhenTheSystemRecreatesTheListAfterItsProcessEnded() throws Exception {
        // The controller is kept so the first instance can be paused, stopped and saved.
        ActivityController<IllustrationListActivity> first = Robolectric.buildActivity(IllustrationListActivity.class,
                brakesList()).setup();
        GridView firstGrid = first.get().findViewById(R.id.gridViewIllustration);
        waitUntil("cells", () -> firstGrid.getChildCount() == 2);
        firstGrid.getChildAt(0).findViewById(R.id.buttonInfo).performClick();
        waitUntil("details dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // the process ends in the background; the system starts the screen again from its saved state
        Bundle saved = new Bundle();
        // Pause, stop, then save follows the lifecycle order, and the bundle then starts a new
        // instance with the same intent, as after the process ended.
        first.pause().stop().saveInstanceState(saved);
        IllustrationListActivity list = Robolectric.buildActivity(IllustrationListActivity.class,
                first.get().getIntent()).setup(saved).get();
        GridView grid = list.findViewById(R.id.gridViewIllustration);
        waitUntil("cells again", () -> grid.getChildCount() == 2);
        Dialog details = ShadowDialog.getLatestDialog();
        // Cells and dialog must both come back from the saved state alone.
        assertTrue(details.isShowing());
        // Cancelling rather than the close button checks that the restored dialog can be dismissed
        // by the system path too.
        details.cancel();
        waitUntil("dialog closed", () -> !details.isShowing());
        assertEquals("615-010", text(grid.getChildAt(0), R.id.textViewIllustrationTitle));
    }

    @Test
    public void toolbarSearchListsResultsAndOpensPager() throws Exception {
        MainNavigationActivity main = identify(GOLF);
        // The search item sits in the toolbar's menu; expanding it gives the SearchView.
        MenuItem item = ((Toolbar) main.findViewById(R.id.support_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // Without this the SearchView has no searchable and a submitted query starts nothing.
        search.setSearchableInfo(searchable(main));
        // True submits the query, which starts the list screen with it.
        search.setQuery("brake", true);

        IllustrationListActivity list = Robolectric.buildActivity(IllustrationListActivity.class,
                nextStartedActivity(main)).setup().get();
        GridView grid = list.findViewById(R.id.gridViewIllustration);
        waitUntil("search results", () -> grid.getChildCount() == 2);
        // A search's title is the search label, a colon and the quoted query.
        assertEquals(list.getString(R.string.action_search) + ": \"brake\"", list.getSupportActionBar().getTitle().toString());
        assertEquals("615-020", text(grid.getChildAt(1), R.id.textViewIllustrationTitle));

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent pages = nextStartedActivity(list);
        // The pager intent passes the search pattern on.
        assertEquals("brake", pages.getStringExtra("searchPattern"));
        IllustrationPagerActivity pager = Robolectric.buildActivity(IllustrationPagerActivity.class, pages).setup().get();
        // The footer joins VIN, model, year and illustration reference with "  /  ".
        assertEquals(GOLF + "  /  Golf  /  2008  /  615-020", text(pager.getWindow().getDecorView(), R.id.textViewFooter));
    }

    /** Identifies the Golf, taps its main group 6 and returns the intent of the illustration list it starts. */
    private static Intent brakesList() throws Exception {
        MainNavigationActivity main = identify(GOLF);
        // Calls the handler directly instead of clicking a menu item.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_nav));
        waitUntil("main groups", () -> main.findViewById(R.id.imageButton_main_6).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.imageButton_main_6).performClick();
        return nextStartedActivity(main);
    }

    /**
     * The searchable the system finds from the manifest's default_searchable, which Robolectric's
     * SearchManager does not resolve.
     */
    private static SearchableInfo searchable(Context context) throws Exception {
        // GET_META_DATA makes the activity's meta-data available for the lookup.
        ActivityInfo info = context.getPackageManager().getActivityInfo(
                new ComponentName(context, IllustrationListActivity.class), PackageManager.GET_META_DATA);
        // Calls the framework's hidden static getActivityMetaData by reflection with the context,
        // the activity info and 0.
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, info),
                ClassParameter.from(int.class, 0));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
