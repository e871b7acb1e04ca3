/*
 * Drives the shopping cart through its screens with Robolectric against the backend stub. Each
 * test first calls start to log in and reach direct access, which it keeps in the direct field. It
 * then calls addParts to identify a vehicle by VIN and fill ShoppingCartModel.INSTANCE with the
 * parts of given illustrations, and openCart to reach one brand's cart. The cart model is state
 * that both the screens and the assertions read. Screens are checked through shown, which flattens
 * visible texts into one "|"-separated string, and through row, which scrolls the expandable list
 * to a position and returns its view.
 */
package com.obnefen.etkamobile.ui.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.IllustrationRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.SplashActivity;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;
import com.obnefen.etkamobile.ui.catalog.partDetails.PartDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import backend.BackendStub;

/**
 * Shopping cart jobs. The vehicles (Golf VW, A4 Audi) are identified through direct access, and
 * their parts go into the cart as the illustration screen's add button puts them there.
 */
public class ShoppingCartTest extends AppTestCase {

    /**
     * The Golf's and the A4's VINs. Their brand codes in the cart model are "VW" and "AU".
     */
    private static final String GOLF = "WVWZZZ1KZ8W000001", A4 = "WAUZZZ8K9BA000002";

    /**
     * Set by start and used by addParts, openCart and cartIcon, so every test calls start first.
     */
    private DirectAccessActivity direct;

    @Test
    public void cartIconOpensBrandDialogAndListsThatBrandsPartsByVin() throws Exception {
        start();
        // An empty cart shows the light cart icon.
        assertEquals(R.drawable.ic_shopping_cart_24dp, cartIcon());
        direct.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        assertEquals(direct.getString(R.string.textCartEmpty), snack(direct));
        // With nothing in the cart, the icon only shows the message and starts no screen.
        assertNull(shadowOf(direct).getNextStartedActivity());

        addParts(GOLF, "615-010");
        addParts(A4, "615-110");
        // A part in the cart switches the icon to the dark drawable.
        assertEquals(R.drawable.ic_shopping_cart_dark_24dp, cartIcon());

        // Parts of two brands make direct access ask for the brand. The dialog's texts read
        // "Brand|Volkswagen|Audi|Cancel|".
        ShoppingCartActivity cart = openCart(R.id.image_audi, "Brand|Volkswagen|Audi|Cancel|");
        // Only the A4 is listed: its VIN row, then one part with description, number, price, an
        // empty text and quantity 1.
        assertEquals(A4 + "|Brake pad set|8K0 698 151 G|94,50 EUR||1|", shown(list(cart)));
    }

    @Test
    public void cartIconOfCatalogueOpensVehiclesBrandWithoutDialogOrSaysEmpty() throws Exception {
        start();
        MainNavigationActivity golf = addParts(GOLF, "615-010");
        // With no illustrations, addParts only identifies the A4, so the A4's catalogue finds no
        // A4 parts even though Golf parts exist.
        MainNavigationActivity a4 = addParts(A4);
        a4.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        assertEquals(a4.getString(R.string.textCartEmpty), snack(a4));

        golf.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, nextStartedActivity(golf)).setup().get();
        // More than 2 rows means the VIN row and both Golf parts are there.
        waitUntil("list", () -> list(cart).getChildCount() > 2);
        // The catalogue knows its vehicle, so no brand dialog is opened.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(GOLF + "|Brake pad set|1K0 698 151 A|89,90 EUR||1|Screw|N 104 610 01|1,20 EUR||1|", shown(list(cart)));
    }

    @Test
    public void quantityChangesByPlusMinusAndNumberDialogAreStored() throws Exception {
        start();
        addParts(GOLF, "115-010");
        ShoppingCartActivity cart = openCart(R.id.image_vw, null);
        // Row 0 is the VIN row and row 1 is the first part.
        row(cart, 1).findViewById(R.id.increment).performClick();
        assertEquals(2, quantity());
        row(cart, 1).findViewById(R.id.decrement).performClick();
        assertEquals(1, quantity());
        // Quantity 1 is the floor, so minus is disabled there.
        assertFalse(row(cart, 1).findViewById(R.id.decrement).isEnabled());

        row(cart, 1).findViewById(R.id.display).performClick();
        AlertDialog dialog = dialog();
        EditText number = dialog.findViewById(R.id.editTextNumber);
        // Zero and an empty field both disable Update.
        for (String refused : new String[] {"0", ""}) {
            number.setText(refused);
            assertFalse(refused, dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            // the keyboard's Done acts as Update, and so does nothing while Update is disabled
            number.onEditorAction(EditorInfo.IME_ACTION_DONE);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(refused, dialog.isShowing());
        }
        number.setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed quantity reaches the model after Update, and the row then shows it too.
        waitUntil("quantity stored", () -> quantity() == 5);
        assertEquals("5", ((TextView) row(cart, 1).findViewById(R.id.display)).getText().toString());
    }

    @Test
    public void removePartAndVinWithUndoAndWholeBrandAfterQuestion() throws Exception {
        start();
        // The two illustrations give the Golf three entries.
        addParts(GOLF, "615-010", "115-010");
        addParts(A4, "615-110");
        ShoppingCartActivity cart = openCart(R.id.image_vw, null);

        row(cart, 1).findViewById(R.id.buttonRemoveFromCart).performClick();
        waitUntil("part removed", () -> entries(GOLF) == 2);
        // The message names the removed part's description.
        assertEquals(cart.getString(R.string.messageRemovedItem) + ": Brake pad set.", snack(cart));
        undo(cart);
        assertEquals(3, entries(GOLF));

        // The VIN row's delete removes all three Golf entries at once, and the message counts
        // them.
        row(cart, 0).findViewById(R.id.buttonDeleteVin).performClick();
        waitUntil("vin removed", () -> entries(GOLF) == 0);
        assertFalse(ShoppingCartModel.INSTANCE.hasVin(GOLF));
        assertEquals(cart.getString(R.string.messageRemovedItems) + ": 3.", snack(cart));
        undo(cart);
        assertEquals(3, entries(GOLF));
        // After undo the list again holds the VIN row and the three parts.
        assertEquals(4, list(cart).getCount());

        cart.onOptionsItemSelected(new RoboMenuItem(R.id.action_discard));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cart.getString(R.string.messageDeleteAllItems), shadowOf(question).getMessage().toString());
        // Confirming removes the entries of the shown brand only, so the A4 part stays.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("message", () -> ("3 " + cart.getString(R.string.messageRemovedItems) + ".").equals(snack(cart)));
        assertFalse(ShoppingCartModel.INSTANCE.hasEntriesOfBrand("VW"));
        assertEquals(1, entries(A4));
        // Advancing the clock by 5 seconds lets the emptied cart close itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(cart.isFinishing());
    }

    @Test
    public void submitVinAndBrandWithCommentAndKeepPartsOfRefusedOrder() throws Exception {
        start();
        addParts(GOLF, "615-010");
        addParts(A4, "615-110", "115-110");
        // The number of orders the stub already holds. New orders are found by index from here.
        int before = backend.orders().size();

        ShoppingCartActivity golf = openCart(R.id.image_vw, null);
        // The summary shows the VIN, the brand name, 2 parts and their total: 89,90 + 1,20 = 91,10
        // EUR.
        assertEquals(GOLF + "|Volkswagen|2|91,10 EUR||", submit(row(golf, 0).findViewById(R.id.buttonSubmitVin), "Golf: 1 set"));
        waitUntil("vin order", () -> backend.orders().size() == before + 1);
        // Part numbers reach the backend without spaces, so "1K0 698 151 A" becomes "1K0698151A".
        assertOrder(backend.orders().get(before), "VW", "Golf: 1 set", GOLF, "1K0698151A", "N10461001");
        waitUntil("submitted", () -> golf.getString(R.string.messageItemsSubmitted).equals(snack(golf)));
        assertFalse(ShoppingCartModel.INSTANCE.hasEntriesOfBrand("VW"));

        // the user changes the saved password in the settings after the login
        putPreference("password", "wrong");
        ShoppingCartActivity audi = openCart(R.id.image_audi, null);
        // Sent with the changed password, the order is refused: no order is stored and both A4
        // parts stay in the cart.
        submit(audi.findViewById(R.id.submitButton), "");
        waitUntil("refused", () -> snack(audi).startsWith(audi.getString(R.string.messageErrorSubmissionFailed)));
        assertEquals(before + 1, backend.orders().size());
        assertEquals(2, entries(A4));

        // With the password restored, the same cart is submitted again.
        putPreference("password", "demo");
        submit(audi.findViewById(R.id.submitButton), "A4 service");
        waitUntil("brand order", () -> backend.orders().size() == before + 2);
        assertOrder(backend.orders().get(before + 1), "AU", "A4 service", A4, "8K0698151G", "8K0115403A");
        waitUntil("submitted", () -> !ShoppingCartModel.INSTANCE.hasEntriesOfBrand("AU"));
    }

    @Test
    public void refreshByMenuAndSwipeShowsDepotLightsAndServicePcStock() throws Exception {
        // Stock comes from the service PC, so it is set up before start.
        useServicePc();
        start();
        addParts(GOLF, "615-020", "115-010", "955-010");
        addParts(A4, "615-110");

        ShoppingCartActivity golf = openCart(R.id.image_vw, null);
        golf.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitUntil("golf refreshed", () -> golf.depotTask != null && golf.depotTask.getStatus() == AsyncTask.Status.FINISHED);
        // Each part row shows stock and a light: 0 with red, 15 with yellow, and 10 with the gray
        // exclamation light.
        assertEquals("0 ic_trafficlight_red", stockAndLight(golf, 1));
        assertEquals("15 ic_trafficlight_yellow", stockAndLight(golf, 2));
        assertEquals("10 ic_trafficlight_gray_exclam_24", stockAndLight(golf, 3));

        ShoppingCartActivity audi = openCart(R.id.image_audi, null);
        // Before a refresh, the A4 part shows no stock and the plain gray light.
        assertEquals(" ic_trafficlight_gray_24", stockAndLight(audi, 1));
        // Refreshes by pulling down instead of through the menu.
        swipeDown(audi.findViewById(R.id.swipe_container));
        waitUntil("audi refreshed", () -> audi.depotTask != null && audi.depotTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("3 ic_trafficlight_green", stockAndLight(audi, 1));
        // The refresh also stores the stock state in the cart model.
        assertEquals("3", ShoppingCartModel.INSTANCE.getEntriesByVin(A4).get(0).getStockState());
    }

    @Test
    public void vinRowOpensCatalogueAndPartRowOpensDetailsWhoseCommentGoesToCart() throws Exception {
        useServicePc();
        start();
        addParts(GOLF, "115-010", "615-020");
        ShoppingCartActivity cart = openCart(R.id.image_vw, null);

        // Position 1 is the first part row, and a click on it opens its details.
        list(cart).performItemClick(row(cart, 1), 1, 0);
        Intent details = nextStartedActivity(cart);
        assertEquals(PartDetailsActivity.class.getName(), details.getComponent().getClassName());
        PartDetailsActivity part = Robolectric.buildActivity(PartDetailsActivity.class, details).setup().get();
        assertTrue(shown(part.findViewById(android.R.id.content)).contains("Oil filter"));
        EditText comment = part.findViewById(R.id.editTextPartComment);
        comment.setText("left side");
        // Done on the comment field writes the comment into the cart entry.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("left side", ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF).get(0).getComment());

        // the superseded brake disc's details show its replacement's stock from the service PC
        list(cart).performItemClick(row(cart, 2), 2, 0);
        PartDetailsActivity disc = Robolectric.buildActivity(PartDetailsActivity.class, nextStartedActivity(cart)).setup().get();
        // The replacement's stock of 4 appears in the pager as "|4|" once loading is over.
        waitUntil("replacement's stock", () -> disc.findViewById(R.id.layoutPageLoading).getVisibility() == View.GONE
                && shown(disc.findViewById(R.id.viewpagerPartDetails)).contains("|4|"));
        // it has no fitting parts, which the screen passes over in silence
        assertEquals("", snack(disc));

        // The VIN row's catalogue button opens the catalogue with the VIN as extra and closes the
        // cart.
        row(cart, 0).findViewById(R.id.buttonDirectAccessVin).performClick();
        Intent catalogue = nextStartedActivity(cart);
        assertEquals(MainNavigationActivity.class.getName(), catalogue.getComponent().getClassName());
        assertEquals(GOLF, catalogue.getStringExtra("vin"));
        assertTrue(cart.isFinishing());
    }

    /** Starts the app from the splash with the saved demo account, up to direct access. */
    private void start() throws Exception {
        // The saved login lets the splash go on to direct access. The wait ends once the session
        // reports being logged in.
        saveLogin();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        direct = Robolectric.buildActivity(DirectAccessActivity.class, nextStartedActivity(splash)).setup().get();
        waitUntil("logged in", () -> SessionModel.INSTANCE.isLogged());
    }

    /**
     * Identifies the vehicle by its VIN on direct access and puts the parts of the given
     * illustrations into the cart as the illustration screen's add button does; returns the
     * vehicle's catalogue screen.
     */
    private MainNavigationActivity addParts(String vin, String... bts) throws Exception {
        ((TextView) direct.findViewById(R.id.editTextVin)).setText(vin);
        direct.findViewById(R.id.queryButton).performClick();
        MainNavigationActivity nav = Robolectric.buildActivity(MainNavigationActivity.class, nextStartedActivity(direct)).setup().get();
        // The catalogue's intent carries the identified vehicle once the query is done. Its
        // market, model, epis and brand code fill each request below.
        waitUntil("vehicle", () -> nav.getIntent().hasExtra("identifiedVehicle"));
        Vehicle v = (Vehicle) nav.getIntent().getSerializableExtra("identifiedVehicle");
        for (String bt : bts) {
            // Requests the illustration from the backend with the session's API URL and tokens and
            // the language "en".
            IllustrationRequest request = new IllustrationRequest(SessionModel.INSTANCE.getCompleteApiUrl()
                    + nav.getString(R.string.illustration_url), SessionModel.INSTANCE.getCurrentJsonWebToken(),
                    SessionModel.INSTANCE.getCurrentSessionToken(), "en", "test");
            request.setVin(vin);
            request.setMarket(v.getMarket());
            request.setModelId(String.valueOf(v.getModelId()));
            request.setEpis(String.valueOf(v.getEpis()));
            request.setIllustration(bt);
            // Each returned position gets the vehicle's brand code before it goes into the cart
            // with quantity 1 and an empty comment.
            AsyncTask<Void, Void, BaseResponse> task = new BaseHttpTask(request, nav) {
                @Override
                protected void additionalPostExecute(BaseResponse answer) {
                    for (Position p : ((IllustrationResponse) answer).getPositions()) {
                        p.setBrandCode(v.getBrandCode());
                        ShoppingCartModel.INSTANCE.addPartToCart(new ShoppingCartEntry(p, vin, 1, ""), v);
                    }
                }
            }.execute();
            // Illustrations are loaded one after another: each task must finish before the next is
            // started.
            waitUntil("parts of " + bt, () -> task.getStatus() == AsyncTask.Status.FINISHED);
        }
        return nav;
    }

    /**
     * Opens the cart from direct access's cart icon and picks the brand in the brand dialog, whose
     * texts are checked when given.
     */
    private ShoppingCartActivity openCart(int brandCard, String brands) throws Exception {
        direct.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, nextStartedActivity(direct)).setup().get();
        // The brand dialog is the latest dialog, and its decor view holds the brand cards.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (brands != null) {
            assertEquals(brands, shown(dialog));
        }
        dialog.findViewById(brandCard).performClick();
        // More than one row means parts are listed under the VIN row.
        waitUntil("list", () -> list(cart).getChildCount() > 1);
        return cart;
    }

    /** Opens the submit dialog with the button, types the comment and submits; returns the summary shown. */
    private static String submit(View button, String comment) throws Exception {
        button.performClick();
        AlertDialog dialog = dialog();
        // The summary is read before the comment is typed.
        String summary = shown(dialog.findViewById(R.id.scrollViewSubmit));
        ((EditText) dialog.findViewById(R.id.editTextComment)).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the closing of the dialog is awaited here. The caller waits for the order's
        // outcome.
        waitUntil("dialog closed", () -> !dialog.isShowing());
        return summary;
    }

    private static void assertOrder(BackendStub.Order order, String brand, String comment, String vin, String... parts) {
        // Brand, account, user and comment are joined by spaces and compared at once, as in "VW
        // 1000 demo Golf: 1 set".
        assertEquals(brand + " 1000 demo " + comment, order.brand() + " " + order.account() + " " + order.user() + " " + order.comment());
        assertEquals(parts.length, order.lines().size());
        for (int i = 0; i < parts.length; i++) {
            Map<String, Object> line = order.lines().get(i);
            // Each line, in order, must hold the part number, the VIN and quantity 1.
            assertEquals(parts[i] + " " + vin + " 1", line.get("partnumber") + " " + line.get("vin") + " " + line.get("quantity"));
        }
    }

    /**
     * Swipes down on the cart list. Robolectric runs no view's onAnimationEnd, which the refresh
     * spinner waits for before it calls the screen's refresh, so it is called as a drawn frame would.
     */
    private static void swipeDown(ViewGroup layout) throws Exception {
        // All the events share one timestamp.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves from y 10 down to 1000 in steps of 30, which makes 34 move events.
        for (int y = 10; y <= 1000; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        // onAnimationEnd is protected, so it is reached by reflection and called on every child of
        // the layout.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            animationEnd.invoke(layout.getChildAt(i));
        }
    }

    private static AlertDialog dialog() throws Exception {
        // Waits for a dialog that is showing, so an earlier dismissed one is not taken.
        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void undo(Activity cart) throws Exception {
        // The snackbar's action button, from the Material library, performs the undo.
        cart.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil("undo", () -> true);
    }

    private static int quantity() {
        // The quantity of the Golf's first cart entry.
        return ShoppingCartModel.INSTANCE.getEntriesByVin(GOLF).get(0).getQuantityInCart();
    }

    private static int entries(String vin) {
        return ShoppingCartModel.INSTANCE.getEntriesByVin(vin).size();
    }

    private int cartIcon() throws Exception {
        // Rebuilds the menu so the icon reflects the cart's current contents, then reads the
        // drawable resource the icon was created from.
        direct.invalidateOptionsMenu();
        waitUntil("menu", () -> true);
        return shadowOf(((Toolbar) direct.findViewById(R.id.support_toolbar)).getMenu()
                .findItem(R.id.action_cart).getIcon()).getCreatedFromResId();
    }

    private static ExpandableListView list(Activity cart) {
        return cart.findViewById(R.id.ListViewCatalog);
    }

    /** The list's row at the given position, as the screen shows it now. */
    private static View row(Activity cart, int position) throws Exception {
        ExpandableListView list = list(cart);
        // Scrolls only when the position lies off screen.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        // Children are indexed from the first visible row, so position 3 with first visible
        // position 2 is child 1.
        waitUntil("row " + position, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The stock state and the traffic light the part row shows. */
    private static String stockAndLight(Activity cart, int position) throws Exception {
        View row = row(cart, position);
        // The light is the background of the state image, named by its resource entry, e.g.
        // "ic_trafficlight_red".
        return ((TextView) row.findViewById(R.id.TextViewPartStockStateCart)).getText() + " "
                + cart.getResources().getResourceEntryName(shadowOf(row.findViewById(R.id.imageViewPartDepotState).getBackground()).getCreatedFromResId());
    }

    /** The texts of the visible views below v, each followed by "|". */
    private static String shown(View v) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // Buttons and edit texts are TextViews too, so their texts count.
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        // Views that are neither text nor group add nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
