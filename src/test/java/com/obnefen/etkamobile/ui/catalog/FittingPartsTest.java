/*
 * Robolectric tests of the fitting-parts screen started from the part details menu. The first test
 * unchecks the original part and raises the screw from 4 to 6 pieces. It then visits the screw's
 * details, returns through the lifecycle and confirms. It checks the single entry in the shared
 * ShoppingCartModel, the RESULT_OK finish, and the message the details screen shows once handed
 * that result. The second test blocks AsyncTask's serial executor behind a latch, so work queued
 * during setup waits until the screen is up. It waits on the model carried by the intent, then
 * pauses and resumes, and checks that the replacement group shows each replacement once.
 */
package com.obnefen.etkamobile.ui.catalog;

import static com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerTest.GOLF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.fittingparts.FittingPartsModel;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsActivity;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The fitting parts of the brake pad set 1K0698151A (N10461001) and of that screw (1K0615301AA),
 * opened from their part details.
 */
public class FittingPartsTest extends AppTestCase {

    @Test
    public void pickedFittingPartsAndQuantitiesGoToCartAndCallerSaysSo() throws Exception {
        PartDetailsActivity details = PartDetailsTest.openPart(0, 0);
        // The fitting-parts action has to be in the menu of the opened details before it is
        // clicked.
        assertTrue(PartDetailsTest.menuShows(details, R.id.action_fitting_parts));
        shadowOf(details).clickMenuItem(R.id.action_fitting_parts);
        // This intent is kept to the end, where it goes back to the details screen along with the
        // result.
        Intent intent = nextStartedActivity(details);
        ActivityController<FittingPartsActivity> controller = Robolectric.buildActivity(FittingPartsActivity.class, intent).setup();
        FittingPartsActivity fitting = controller.get();
        ExpandableListView list = fitting.findViewById(R.id.listViewFittingParts);
        // rows: original part's group, 1K0698151A, replacement group, N10461001; both parts preselected
        waitUntil("fitting parts", () -> list.getChildCount() == 4);
        // N10461001 starts at the 4 pieces the fitting needs
        assertEquals("4", ((TextView) list.getChildAt(3).findViewById(R.id.display)).getText().toString());

        // Clicking the checkbox of row 1 deselects 1K0698151A, so only the screw reaches the cart
        // below.
        list.getChildAt(1).findViewById(R.id.checkboxFittingParts).performClick();
        // Two increments take the screw from its preset 4 to 6 pieces.
        list.getChildAt(3).findViewById(R.id.increment).performClick();
        list.getChildAt(3).findViewById(R.id.increment).performClick();
        // the screw's details and back: the rows are made anew and keep the 6 chosen
        list.getChildAt(3).findViewById(R.id.buttonEnterCategory).performClick();
        assertEquals(PartDetailsActivity.class.getName(), nextStartedActivity(fitting).getComponent().getClassName());
        // Walks the screen through the lifecycle it goes through when the started details screen
        // covers it and is closed again.
        controller.pause().stop().restart().start().resume();
        waitUntil("rows again", () -> list.getChildCount() == 4);
        assertEquals("6", ((TextView) list.getChildAt(3).findViewById(R.id.display)).getText().toString());
        // Confirming adds the picked rows to the cart and finishes the screen with RESULT_OK,
        // which the asserts below check.
        fitting.findViewById(R.id.assumeButton).performClick();

        List<ShoppingCartEntry> cart = ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF);
        // There is one entry because the unchecked 1K0698151A is left out, and the screw comes in
        // with the 6 chosen.
        assertEquals(1, cart.size());
        assertEquals("N10461001", cart.get(0).getPartNumber());
        assertEquals(6, cart.get(0).getQuantityInCart());
        assertTrue(fitting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fitting).getResultCode());

        // Passing back the same intent the details screen started lets it match the result; it
        // then shows the added-to-cart text followed by a period.
        shadowOf(details).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil("added message", () -> snack(details).equals(details.getString(R.string.messageAddedToCart) + "."));
    }

    @Test
    public void leavingDuringSupersessionCheckInsertsReplacementOnce() throws Exception {
        // the screw N10461001 is fitted with 1K0615301AA, which 1K0615301AB supersedes
        PartDetailsActivity details = PartDetailsTest.openPart(0, 1);
        shadowOf(details).clickMenuItem(R.id.action_fitting_parts);
        Intent intent = nextStartedActivity(details);
        // the screen works on the model its intent carries
        FittingPartsModel model = (FittingPartsModel) intent.getSerializableExtra("fittingPartsModel");
        // the check waits until the screen is up, and the user leaves once it has found the
        // replacement, before the screen hears of it
        CountDownLatch shown = new CountDownLatch(1);
        // The serial executor runs one runnable at a time, so any AsyncTask work queued on it
        // during setup waits behind this blocked runnable until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                shown.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        ActivityController<FittingPartsActivity> controller = Robolectric.buildActivity(FittingPartsActivity.class, intent).setup();
        // Only now that setup has returned may the queued work start.
        shown.countDown();
        // Polls the model from the intent every 25 ms, up to 400 times (about 10 s), until its
        // replacement list holds two parts: the original's replacement and the one superseding it.
        for (int i = 0; i < 400 && model.getReplacementParts().size() < 2; i++) {
            Thread.sleep(25);
        }
        assertEquals(2, model.getReplacementParts().size());
        // The user leaves and comes back after the replacement was found; if the screen added it
        // again on return, the group would show 3 children instead of 2.
        controller.pause().resume();
        ExpandableListView list = controller.get().findViewById(R.id.listViewFittingParts);
        waitUntil("fitting parts", () -> list.getExpandableListAdapter() != null);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(model.getIndexReplacement()));
        assertEquals("1K0615301AB", model.getReplacementParts().get(1).getPartNumber());
    }
}
