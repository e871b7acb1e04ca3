/*
 * Robolectric tests of vehicle lookup from the direct-access screen, plus helpers other tests
 * reuse. loggedIn goes through the splash screen with the saved login. query types into the VIN
 * field and returns the intent the query button starts. identify chains both into a main
 * navigation that waits for the identified vehicle. The tests build the main navigation from that
 * intent, read its footer or its result, feed failures back with receiveResult, and check the
 * field's suggestion history after a pause and resume; the service PC test calls useServicePc
 * first so order numbers resolve to a VIN.
 */
package com.obnefen.etkamobile.ui.catalog.directaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.SplashActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifying a vehicle on the direct-access screen, by VIN or by order number through the service PC.
 */
public class DirectAccessTest extends AppTestCase {

    /**
     * This is public so other tests can identify the same vehicle by it.
     */
    public static final String GOLF = "WVWZZZ1KZ8W000001";

    /** The direct-access screen the app's start opens once it has logged in with the stored login. */
    public static ActivityController<DirectAccessActivity> loggedIn() throws Exception {
        // saveLogin stores the login, so the splash screen can log in and start the next screen,
        // whose intent is reused here.
        saveLogin();
        Intent next = nextStartedActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The session must be logged in before this screen is built, since a logged-out screen
        // hides the VIN input and query button.
        assertTrue(SessionModel.INSTANCE.isLogged());
        return Robolectric.buildActivity(DirectAccessActivity.class, next).setup();
    }

    /** Types the input, taps the query button and returns the intent of the screen it opens. */
    public static Intent query(DirectAccessActivity direct, String input) throws Exception {
        ((TextView) direct.findViewById(R.id.editTextVin)).setText(input);
        // This fails at once on a logged-out screen, where the button is not visible.
        assertEquals(View.VISIBLE, direct.findViewById(R.id.queryButton).getVisibility());
        direct.findViewById(R.id.queryButton).performClick();
        return nextStartedActivity(direct);
    }

    /** Queries the VIN on a logged-in direct-access screen; the main navigation once it identified the vehicle. */
    public static MainNavigationActivity identify(String vin) throws Exception {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
                query(loggedIn().get(), vin)).setup().get();
        // The main navigation puts identifiedVehicle on its own intent once the lookup succeeds,
        // so callers wait for that extra before using the vehicle.
        waitUntil("vehicle identified", () -> main.getIntent().hasExtra("identifiedVehicle"));
        return main;
    }

    @Test
    public void vinOpensMainGroupsAndJoinsHistory() throws Exception {
        ActivityController<DirectAccessActivity> direct = loggedIn();
        // The VIN is typed in lower case, yet the footer and the history below hold it in
        // capitals, so the typed VIN is upper-cased on its way.
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
                query(direct.get(), GOLF.toLowerCase())).setup().get();
        waitUntil("footer", () -> footer(main).length() > 0);
        // The footer format is VIN, model and year, joined each time by two spaces, a slash and
        // two spaces.
        assertEquals(GOLF + "  /  Golf  /  2008", footer(main));

        // the Golf opens on its car picture; the toggle shows the main groups it has
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_nav));
        waitUntil("main groups", () -> main.findViewById(R.id.imageButton_main_6).getVisibility() == View.VISIBLE);
        // Looks up each of the ten group buttons by resource name, imageButton_main_0 to
        // imageButton_main_9; only groups 1, 6 and 9 are enabled for this Golf.
        for (int i = 0; i < 10; i++) {
            int id = main.getResources().getIdentifier("imageButton_main_" + i, "id", main.getPackageName());
            assertEquals("group " + i, i == 1 || i == 6 || i == 9, main.findViewById(id).isEnabled());
        }

        // The history is read after a pause and resume, and it holds the VIN as identified, in
        // capitals.
        direct.pause().resume();
        assertEquals(List.of(GOLF), history(direct.get()));
    }

    @Test
    public void unknownVinComesBackWithMessageAndStaysOutOfHistory() throws Exception {
        ActivityController<DirectAccessActivity> direct = loggedIn();
        // a mistyped VIN: the message that names it has an at sign and no line break after it
        String vin = "WVWZZZ1KZ8W@99999";
        Intent started = query(direct.get(), vin);
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, started).setup().get();
        // An unknown VIN makes the main navigation finish itself instead of showing the vehicle.
        waitUntil("main navigation finished", main::isFinishing);

        Intent result = shadowOf(main).getResultIntent();
        assertTrue(result.getStringExtra("errorMessage"), result.getStringExtra("errorMessage").contains(vin));
        // Hands that result back to the direct-access screen, which must show the same error
        // message in an alert dialog.
        shadowOf(direct.get()).receiveResult(started, shadowOf(main).getResultCode(), result);
        assertEquals(result.getStringExtra("errorMessage"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        direct.pause().resume();
        // A failed lookup adds nothing to the history.
        assertEquals(List.of(), history(direct.get()));
    }

    @Test
    public void loggedOutOffersNoQuery() {
        // There is no saveLogin here, so the screen starts logged out; assertNotEquals accepts
        // both INVISIBLE and GONE.
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class).setup().get();
        assertNotEquals(View.VISIBLE, direct.findViewById(R.id.inputLayoutVin).getVisibility());
        assertNotEquals(View.VISIBLE, direct.findViewById(R.id.queryButton).getVisibility());
    }

    @Test
    public void orderNumberIsTurnedIntoVinByServicePc() throws Exception {
        // useServicePc routes queries through the service PC, which turns an order number into a
        // VIN.
        useServicePc();
        ActivityController<DirectAccessActivity> direct = loggedIn();
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
                query(direct.get(), "A1001")).setup().get();
        waitUntil("footer", () -> footer(main).length() > 0);
        assertEquals(GOLF + "  /  Golf  /  2008", footer(main));
        direct.pause().resume();
        // The history keeps the order number as typed, not the VIN it resolved to.
        assertEquals(List.of("A1001"), history(direct.get()));

        // an order number the service PC does not know ends in the unknown-VIN message
        MainNavigationActivity unknown = Robolectric.buildActivity(MainNavigationActivity.class,
                query(direct.get(), "A9999")).setup().get();
        // The same direct-access screen is queried again; a number the service PC cannot resolve
        // cancels the main navigation with the unknown-VIN message.
        waitUntil("main navigation finished", unknown::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
        assertEquals(main.getString(R.string.messageErrorUnknownVin),
                shadowOf(unknown).getResultIntent().getStringExtra("errorMessage"));
    }

    private static String footer(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewFooter)).getText().toString();
    }

    /**
     * Reads every suggestion of the VIN field's adapter in order; items are cast to String, so the
     * adapter must hold strings.
     */
    private static List<String> history(DirectAccessActivity direct) {
        Adapter adapter = ((AutoCompleteTextView) direct.findViewById(R.id.editTextVin)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }
}
