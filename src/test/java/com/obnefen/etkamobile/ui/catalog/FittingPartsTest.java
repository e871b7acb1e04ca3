package com.obnefen.etkamobile.ui.catalog;

import static com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerTest.GOLF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsActivity;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The fitting parts of the brake pad set 1K0698151A (N10461001), opened from its part details.
 */
public class FittingPartsTest extends AppTestCase {

    @Test
    public void pickedFittingPartsAndQuantitiesGoToCartAndCallerSaysSo() throws Exception {
        PartDetailsActivity details = PartDetailsTest.openPart(0, 0);
        assertTrue(PartDetailsTest.menuShows(details, R.id.action_fitting_parts));
        shadowOf(details).clickMenuItem(R.id.action_fitting_parts);
        Intent intent = nextStartedActivity(details);
        FittingPartsActivity fitting = Robolectric.buildActivity(FittingPartsActivity.class, intent).setup().get();
        ExpandableListView list = fitting.findViewById(R.id.listViewFittingParts);
        // rows: original part's group, 1K0698151A, replacement group, N10461001; both parts preselected
        waitUntil("fitting parts", () -> list.getChildCount() == 4);
        // N10461001 starts at the 4 pieces the fitting needs
        assertEquals("4", ((TextView) list.getChildAt(3).findViewById(R.id.display)).getText().toString());

        list.getChildAt(1).findViewById(R.id.checkboxFittingParts).performClick();
        list.getChildAt(3).findViewById(R.id.increment).performClick();
        list.getChildAt(3).findViewById(R.id.increment).performClick();
        fitting.findViewById(R.id.assumeButton).performClick();

        List<ShoppingCartEntry> cart = ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF);
        assertEquals(1, cart.size());
        assertEquals("N10461001", cart.get(0).getPartNumber());
        assertEquals(6, cart.get(0).getQuantityInCart());
        assertTrue(fitting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fitting).getResultCode());

        shadowOf(details).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil("added message", () -> snack(details).equals(details.getString(R.string.messageAddedToCart) + "."));
    }
}
