/*
 * Drives the login flows through Robolectric activities against the test base's backend: a
 * rejected then accepted password, automatic login from saved credentials with token refresh,
 * logout from two screens, and the brand logo loaded after login. Each test checks the shared
 * SessionModel singleton and the default shared preferences, and waits on background requests
 * instead of assuming a click finished them. Private helpers open the drawer, tap the settings
 * login entry, read the field's keyboard type, and set or read text views and preferences.
 */
package com.obnefen.etkamobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.SplashActivity;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;
import com.obnefen.etkamobile.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The sign-in jobs against the backend stand-in: log in, automatic log in and session refresh, log
 * out, brand logos.
 */
public class LoginTest extends AppTestCase {

    /**
     * The input type a shown password should report; with the platform constants this is 0x01 |
     * 0x90 = 0x91, compared only after keyboardType masks away the flag bits.
     */
    static final int VISIBLE_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    @Test
    public void loginScreenRejectsWrongPasswordThenLogsInAndSavesCredentials() throws Exception {
        // The login screen is taken as the activity the direct-access screen starts, and its
        // intent is kept so the login result can later be delivered against it.
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class).setup().get();
        Intent loginIntent = nextStartedActivity(direct);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, R.id.editTextAccount, "1000");
        type(login, R.id.editTextUsername, "demo");
        type(login, R.id.editTextPassword, "wrong");
        // shown, the password stays text to the keyboard
        login.findViewById(R.id.checkShowPassword).performClick();
        // keyboardType keeps only class and variation bits, so extra flags on the field do not
        // change the comparison.
        assertEquals(VISIBLE_PASSWORD, keyboardType(login.findViewById(R.id.editTextPassword)));
        View button = login.findViewById(R.id.buttonLogin);
        // The button is checked only after all three fields hold text.
        assertTrue(button.isEnabled());
        button.performClick();
        // The error arrives as a snackbar once the request returns, so its text view exists only
        // then.
        waitUntil("the login error", () -> login.findViewById(R.id.snackbar_text) != null);
        assertEquals("Wrong account, user or password", text(login, R.id.snackbar_text));
        assertFalse(SessionModel.INSTANCE.isLogged());
        // pref falls back to "", so this passes both when nothing was written and when an empty
        // password was stored.
        assertEquals("", pref("password"));

        type(login, R.id.editTextPassword, "demo");
        button.performClick();
        // A successful login finishes the screen with RESULT_OK, which isFinishing reflects.
        waitUntil("the login screen to close", login::isFinishing);
        assertTrue(SessionModel.INSTANCE.isLogged());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Joining with "/" checks the three saved values in one assertion.
        assertEquals("1000/demo/demo", pref("account") + "/" + pref("username") + "/" + pref("password"));

        String jwt = SessionModel.INSTANCE.getCurrentJsonWebToken();
        // Handing RESULT_OK back to the direct-access screen leads to a session refresh, seen as a
        // change of the token captured just before.
        shadowOf(direct).receiveResult(loginIntent, Activity.RESULT_OK, null);
        waitUntil("the session refresh the login starts", () -> !jwt.equals(SessionModel.INSTANCE.getCurrentJsonWebToken()));
        // The drawer header shows the service, account and user of the session.
        View header = openDrawer(direct);
        assertEquals("http://dev.etkamobile.example.com", text(header, R.id.service));
        assertEquals("1000", text(header, R.id.editTextAccount));
        assertEquals("demo", text(header, R.id.user));
    }

    @Test
    public void savedLoginLogsInOnStartAndExpiredTokenIsRefreshed() throws Exception {
        saveLogin();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStartedActivity(splash);
        // With saved credentials the splash screen logs in before it routes on to direct access.
        assertEquals(DirectAccessActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SessionModel.INSTANCE.isLogged());
        ActivityController<DirectAccessActivity> direct = Robolectric.buildActivity(DirectAccessActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A valid session means direct access opens no login screen.
        assertNull(shadowOf(direct.get()).getNextStartedActivity());

        // The app compares the expiry with the wall clock (Utils.currentTimeMillisUTC), which a
        // test cannot advance: the token is given the expiry it has once its minutes have passed.
        String jwt = SessionModel.INSTANCE.getCurrentJsonWebToken();
        // Example: with an expiry E and 30 minutes, the new expiry is E - 1,800,000 - 1 ms, one
        // millisecond past the token's lifetime.
        SessionModel.INSTANCE.setTokenExpirationDate(SessionModel.INSTANCE.getTokenExpirationDate()
                - SessionModel.INSTANCE.getMinutesTillTokenIsInvalid() * 60000 - 1);
        // The resume is what makes the screen look at the expiry again, as the wait after it
        // shows.
        direct.pause().resume();
        waitUntil("the session refresh", () -> !jwt.equals(SessionModel.INSTANCE.getCurrentJsonWebToken()));
        assertTrue(SessionModel.INSTANCE.isLogged());
        assertTrue(SessionModel.INSTANCE.getTokenExpirationDate() > Utils.currentTimeMillisUTC());

        // from then on the session handler refreshes the token each time its minutes pass
        String refreshed = SessionModel.INSTANCE.getCurrentJsonWebToken();
        long minutes = SessionModel.INSTANCE.getMinutesTillTokenIsInvalid();
        // idleFor moves the main looper's clock by the token's minutes, so work it has delayed by
        // that long runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        waitUntil("the next refresh", () -> !refreshed.equals(SessionModel.INSTANCE.getCurrentJsonWebToken()));
        assertTrue(SessionModel.INSTANCE.isLogged());

        // until the user logs out: no refresh then fails, logs out again and shows its error
        direct.pause();
        // The logout goes through the settings screen while direct access is paused.
        logout(Robolectric.buildActivity(AppPreferencesActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Refresh requests run on the AsyncTask pool; the assertions wait until no task is active
        // or queued so a late failure cannot slip in after them.
        waitUntil("the requests to end", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // An empty snackbar text and no started activity show no refresh error surfaced and no
        // login screen opened.
        assertEquals("", snack(direct.get()));
        assertNull(shadowOf(direct.get()).getNextStartedActivity());
    }

    @Test
    public void logoutFromLoginScreenAndFromSettings() throws Exception {
        saveLogin();
        Robolectric.buildActivity(DirectAccessActivity.class).setup();
        waitUntil("logged in", SessionModel.INSTANCE::isLogged);
        // Logouts may already be recorded by the backend, so the count is taken as a baseline.
        int logouts = backend.logouts().size();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView button = login.findViewById(R.id.buttonLogin);
        // While logged in the login button reads as disconnect.
        assertEquals(login.getString(R.string.action_disconnect), button.getText().toString());
        button.performClick();
        // These checks follow the click without waiting: the local logout is immediate, only the
        // backend call is awaited.
        assertFalse(SessionModel.INSTANCE.isLogged());
        assertEquals("", pref("password"));
        assertEquals(login.getString(R.string.textLogin), button.getText().toString());
        waitUntil("the logout call", () -> backend.logouts().size() == logouts + 1);
        // The backend records each logout as account and user joined by "/".
        assertEquals("1000/demo", backend.logouts().get(logouts));

        // Account and user stay in the form after logout, so only the password is typed again.
        type(login, R.id.editTextPassword, "demo");
        button.performClick();
        waitUntil("logged in again", SessionModel.INSTANCE::isLogged);

        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        Preference entry = logout(settings);
        assertFalse(SessionModel.INSTANCE.isLogged());
        assertEquals("", pref("password"));
        // After logging out the entry's title switches to the login text.
        assertEquals(settings.getString(R.string.textLogin), entry.getTitle().toString());
        waitUntil("the second logout call", () -> backend.logouts().size() == logouts + 2);
    }

    @Test
    public void brandLogoFromLoginIsShownForTheVehicle() throws Exception {
        saveLogin();
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class).setup().get();
        // Logos are loaded after login, so both must hold before the vehicle query.
        waitUntil("the logos", () -> SessionModel.INSTANCE.isLogged() && SessionModel.INSTANCE.hasLogos());
        type(direct, R.id.editTextVin, "WVWZZZ1KZ8W000001");
        direct.findViewById(R.id.queryButton).performClick();
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, nextStartedActivity(direct)).setup().get();
        waitUntil("the vehicle", () -> main.dataModel.identifiedVehicle != null);
        // The logo at index 1 must be loaded before the drawer opens, so the avatar draws it and
        // not an earlier image.
        waitUntil("the VW logo", () -> SessionModel.INSTANCE.getLogoBitmap(1) != null);

        ImageView avatar = openDrawer(main).findViewById(R.id.avatar);
        Bitmap logo = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The centre pixel is sampled so edges and scaling do not affect the colour compared.
        assertEquals(0xFF1E3C78, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
    }

    /** Taps the settings' login entry, which logs out a logged-in user, and returns the entry. */
    private static Preference logout(AppPreferencesActivity settings) {
        // The settings screen hosts its preference fragment in prefsContent.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefsContent);
        Preference entry = fragment.findPreference("login");
        // Precondition: a user is logged in, so the entry's title starts with the logout text.
        assertTrue(entry.getTitle().toString().startsWith(settings.getString(R.string.textLogout)));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Preference clicks are dispatched through the fragment's ListView, so the entry is
        // matched by identity and clicked at its position; if it is absent nothing is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == entry) {
                list.performItemClick(null, i, i);
            }
        }
        return entry;
    }

    /** The class and variation of text that the field tells the keyboard. */
    static int keyboardType(TextView field) {
        EditorInfo keyboard = new EditorInfo();
        // onCreateInputConnection fills the EditorInfo with the field's current input type.
        field.onCreateInputConnection(keyboard);
        // Example: 0x91 with flag bits set on top still yields 0x91 after the mask.
        return keyboard.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
    }

    /** Opens the drawer as the toolbar's home button does, and returns its pane. */
    private static View openDrawer(Activity activity) {
        // The home menu item is what the toolbar's home button sends; the looper is idled so the
        // drawer's posted work runs before its pane is read.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.drawerPane);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Object parent, int id) {
        // Takes an activity or a view; any other parent fails the cast.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static String pref(String key) {
        // A missing key reads as "", the same as a stored empty value.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }
}
