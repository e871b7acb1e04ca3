/*
 * Drives AppPreferencesActivity's PreferenceFragment through small helpers. find looks a
 * preference up by key, click performs its click on the preference screen and drains the main
 * looper, and prefs reads the default SharedPreferences the screen writes to. Most tests reach
 * settings the way a user does: SplashActivity with a saved login, the direct-access screen,
 * optionally a VIN query, then the drawer entry at position 6. Each test checks what the screen
 * shows and what is stored. The language test installs a process-wide ResponseCache to read
 * request headers, and removeResponseCache clears it after every test.
 */
package com.obnefen.etkamobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.SplashActivity;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.ui.catalog.functions.CustomPartsActivity;
import com.obnefen.etkamobile.ui.catalog.functions.FunctionsActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Settings jobs: the settings screen, language, developer options, reset data and dump log. */
public class AppPreferencesTest extends AppTestCase {

    /**
     * The VIN queried in these tests and expected first in the VIN history.
     */
    private static final String GOLF = "WVWZZZ1KZ8W000001";

    @After
    public void removeResponseCache() {
        // ResponseCache.setDefault is global to the JVM; null removes the cache so later tests
        // make plain requests.
        ResponseCache.setDefault(null);
    }

    @Test
    public void settingsScreenShowsEntriesAndStoresChanges() throws Exception {
        // The version summary is read from the preference.
        AppPreferencesActivity settings = openSettings(loggedInDirectAccess().get());
        assertEquals("3.0.7", find(settings, "version").getSummary());
        Preference login = find(settings, "login");
        // While logged in, the entry offers logout and names the user demo.
        assertEquals(settings.getString(R.string.textLogout) + " (" + settings.getString(R.string.pref_title_username) + ": demo)", login.getTitle());

        // The first click logs out: the title switches to login, a logout for 1000/demo reaches
        // the backend, and the password is emptied.
        click(settings, login);
        assertEquals(settings.getString(R.string.textLogin), login.getTitle());
        waitUntil("logout sent", () -> backend.logouts().contains("1000/demo"));
        // The default is null, so "" shows the password was overwritten rather than removed.
        assertEquals("", prefs().getString("password", null));
        // Once logged out, the same entry starts LoginActivity.
        click(settings, login);
        assertEquals(LoginActivity.class.getName(), nextStartedActivity(settings).getComponent().getClassName());

        Preference backendEnv = find(settings, "backendEnv");
        assertEquals("dev", backendEnv.getSummary());
        click(settings, backendEnv);
        // Item 1 is stored as "qs", and the summary follows the new value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("qs", prefs().getString("backendEnv", null));
        assertEquals("qs", backendEnv.getSummary());

        click(settings, find(settings, "timeout"));
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        // The NumberPicker is the first child of the dialog's custom view.
        NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(timeout).getView()).getChildAt(0);
        // 10 is the value shown before any change.
        assertEquals(10, picker.getValue());
        picker.setValue(25);
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Stored as an int, read back with 0 as the default.
        assertEquals(25, prefs().getInt("timeout", 0));

        // A checkbox preference: one click stores true.
        click(settings, find(settings, "DealerPrice"));
        assertTrue(prefs().getBoolean("DealerPrice", false));
    }

    @Test
    public void languageSwitchRecreatesInGermanAndGoesWithRequests() throws Exception {
        useServicePc();
        // Thread-safe list, since the request may run on another thread than the assertions.
        List<String> vinLanguages = new CopyOnWriteArrayList<>();
        // HttpURLConnection asks the default ResponseCache before each request. get records the
        // "language" headers of /vin requests and returns null, so no cached answer is used and
        // the request goes out.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (uri.getPath().endsWith("/vin")) {
                    vinLanguages.addAll(headers.get("language"));
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        // The settings screen is opened from this direct-access screen, which is checked again
        // after the switch.
        ActivityController<DirectAccessActivity> oldDirect = loggedInDirectAccess();
        // no screen restarts while the language stays
        assertNull(shadowOf(oldDirect.get()).getNextStartedActivity());
        // Drawer position 6 opens settings; the controller is kept because the language switch
        // recreates the activity.
        ActivityController<AppPreferencesActivity> controller = Robolectric.buildActivity(AppPreferencesActivity.class,
                nextStartedActivity(drawer(oldDirect.get(), 6)));
        AppPreferencesActivity settings = controller.setup().get();
        assertEquals("en", prefs().getString("language", null));

        click(settings, find(settings, "language"));
        // Item 1 of the language list is German, stored as "de".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("de", prefs().getString("language", null));
        // After recreation, the controller hands out the new instance.
        AppPreferencesActivity recreated = controller.get();
        assertTrue(recreated != settings);
        // Both the activity's resources and the JVM default Locale are now German.
        assertEquals("de", recreated.getResources().getConfiguration().locale.getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());

        // Back leads to the direct-access screen, which restarts for the new language
        recreated.onBackPressed();
        // Back starts the direct-access screen instead of just closing settings.
        assertEquals(DirectAccessActivity.class.getName(), nextStartedActivity(recreated).getComponent().getClassName());
        // Pausing and resuming the old direct-access screen makes it start a fresh copy of itself
        // for the new language.
        oldDirect.pause().resume();
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class, nextStartedActivity(oldDirect.get())).setup().get();
        MainNavigationActivity mainNav = queryVin(direct);
        // Exactly one VIN request went out, with the header "de".
        assertEquals(List.of("de"), vinLanguages);

        // and the service PC answers the custom part in German
        FunctionsActivity functions = Robolectric.buildActivity(FunctionsActivity.class, nextStartedActivity(drawer(mainNav, 4))).setup().get();
        // The custom-parts card shows only once the service PC is connected.
        waitUntil("service connected", () -> functions.findViewById(R.id.cardViewCustomParts).isShown());
        functions.findViewById(R.id.cardViewCustomParts).performClick();
        CustomPartsActivity customParts = Robolectric.buildActivity(CustomPartsActivity.class, nextStartedActivity(functions)).setup().get();
        ((TextView) customParts.findViewById(R.id.editTextCustomPart)).setText("1K0698151A");
        customParts.findViewById(R.id.queryButton).performClick();
        // The found part travels to the next screen as the serializable "part" extra.
        Position part = (Position) nextStartedActivity(customParts).getSerializableExtra("part");
        assertEquals(List.of("Bremsbelagsatz"), part.getName());
    }

    @Test
    public void developerOptionsNeedThePassword() throws Exception {
        // Built with no intent, straight on the settings screen.
        ActivityController<AppPreferencesActivity> controller = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
        AppPreferencesActivity settings = controller.get();
        CheckBoxPreference logging = (CheckBoxPreference) find(settings, "logging");
        // Clicking the guarded checkbox opens a password dialog instead of toggling it.
        click(settings, logging);
        // shown, the password stays text to the keyboard
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkShowPassword).performClick();
        // With show-password checked, the password field uses the visible-password input type.
        assertEquals(LoginTest.VISIBLE_PASSWORD, LoginTest.keyboardType(dialog.findViewById(R.id.editTextPassword)));
        // A wrong password leaves logging unchecked.
        enterPassword("wrong");
        assertFalse(logging.isChecked());
        click(settings, logging);
        enterPassword("<DEV_OPTIONS_PASSWORD>");
        // The right password checks the box and stores true.
        assertTrue(logging.isChecked());
        assertTrue(prefs().getBoolean("logging", false));

        // encryption is guarded as well: a wrong password leaves it on
        CheckBoxPreference encryption = (CheckBoxPreference) find(settings, "encryption");
        // Encryption starts checked, so the click asks for the password before turning it off.
        click(settings, encryption);
        enterPassword("wrong");
        // A wrong password leaves encryption on in the checkbox and in storage.
        assertTrue(encryption.isChecked());
        assertTrue(prefs().getBoolean("encryption", false));

        // the dialog outlives a rotation and then changes the rotated screen's setting
        click(settings, encryption);
        // The dialog is still open when the screen is recreated; enterPassword works on the newest
        // dialog.
        controller.recreate();
        enterPassword("<DEV_OPTIONS_PASSWORD>");
        // The recreated screen, found through controller.get(), shows the change.
        assertFalse(((CheckBoxPreference) find(controller.get(), "encryption")).isChecked());
        assertFalse(prefs().getBoolean("encryption", true));
        controller.recreate();
    }

    @Test
    public void resetDataEmptiesTheVinHistory() throws Exception {
        ActivityController<DirectAccessActivity> direct = loggedInDirectAccess();
        // The query puts GOLF into the VIN history.
        MainNavigationActivity mainNav = queryVin(direct.get());
        // Pause and resume make the screen show the updated history.
        direct.pause().resume();
        AutoCompleteTextView vins = direct.get().findViewById(R.id.editTextVin);
        assertEquals(GOLF, vins.getAdapter().getItem(0));

        AppPreferencesActivity settings = openSettings(mainNav);
        // The first preference of the screen is a group that is searched by type for the reset
        // entry; reset stays null if none is there.
        PreferenceGroup general = (PreferenceGroup) fragment(settings).getPreferenceScreen().getPreference(0);
        Preference reset = null;
        for (int i = 0; i < general.getPreferenceCount(); i++) {
            if (general.getPreference(i) instanceof StyledResetDataDialogPreference) {
                reset = general.getPreference(i);
            }
        }
        click(settings, reset);
        // The positive button confirms the reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.messageVinDataCleared), snack(settings));
        // After another pause and resume the history list is empty.
        direct.pause().resume();
        assertEquals(0, ((AutoCompleteTextView) direct.get().findViewById(R.id.editTextVin)).getAdapter().getCount());
    }

    @Test
    public void dumpLogWritesTheAppLogAfterPermission() throws Exception {
        // Logging is switched on in storage before the screen is built.
        prefs().edit().putBoolean("logging", true).commit();
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        // A line under another tag, which the dump must leave out.
        Log.i("OtherApp", "a line of another app");
        click(settings, find(settings, "dumpLog"));
        // without the storage permission the dump waits for the user's answer
        assertNull(settings.findViewById(R.id.snackbar_text));
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        // The dump asks with request code 3, which the answer below repeats.
        assertEquals(3, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(settings.getApplication()).grantPermissions(asked);
        // A zero-filled int array marks every permission as PERMISSION_GRANTED, whose value is 0.
        settings.onRequestPermissionsResult(3, asked, new int[asked.length]);
        idle();

        // The snackbar holds the message, one separator character, then the file path.
        String path = snack(settings).substring(settings.getString(R.string.messageLogDumped).length() + 1);
        assertTrue(path.endsWith("/etkamobile.log"));
        String log = Files.readString(new File(path).toPath());
        // The log holds the activity's toString followed by "#onResume()".
        assertTrue(log.contains(settings + "#onResume()"));
        // the lines that name the app alone
        assertFalse(log.contains("a line of another app"));
    }

    /** Starts the app with a saved login, as far as the logged-in direct-access screen. */
    private static ActivityController<DirectAccessActivity> loggedInDirectAccess() throws InterruptedException {
        // The login is saved before the splash screen starts, so the app goes straight on to
        // direct access.
        saveLogin();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Built from the intent the splash screen started; the controller is returned so callers
        // can pause, resume or read new intents.
        ActivityController<DirectAccessActivity> direct = Robolectric.buildActivity(DirectAccessActivity.class, nextStartedActivity(splash)).setup();
        // Waits until the shared session reports a login.
        waitUntil("logged in", () -> SessionModel.INSTANCE.isLogged());
        return direct;
    }

    private static MainNavigationActivity queryVin(DirectAccessActivity direct) throws InterruptedException {
        ((TextView) direct.findViewById(R.id.editTextVin)).setText(GOLF);
        // The query starts MainNavigationActivity, built below from that intent.
        direct.findViewById(R.id.queryButton).performClick();
        MainNavigationActivity mainNav = Robolectric.buildActivity(MainNavigationActivity.class, nextStartedActivity(direct)).setup().get();
        // Done once the vehicle is identified in the screen's data model.
        waitUntil("vehicle identified", () -> mainNav.dataModel.identifiedVehicle != null);
        return mainNav;
    }

    /** Taps a drawer entry and returns the activity, for the intent it then starts. */
    private static Activity drawer(BaseActivity activity, int position) {
        ListView list = activity.findViewById(R.id.drawerList);
        // Null view, with the position used as id, fires the drawer's item-click listener.
        list.performItemClick(null, position, position);
        return activity;
    }

    private static AppPreferencesActivity openSettings(BaseActivity from) throws InterruptedException {
        // Position 6 of the drawer is settings.
        Intent intent = nextStartedActivity(drawer(from, 6));
        return Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup().get();
    }

    private static PreferenceFragment fragment(Activity settings) {
        // The platform FragmentManager, not the support one, because PreferenceFragment is a
        // framework fragment.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefsContent);
    }

    private static Preference find(Activity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    private static void click(Activity settings, Preference preference) {
        // The click goes through the preference screen, and the looper is drained so dialogs and
        // listeners have run before the caller checks.
        preference.performClick(fragment(settings).getPreferenceScreen());
        idle();
    }

    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editTextPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static SharedPreferences prefs() {
        // The default SharedPreferences of the application, which the settings screen writes to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as dialog callbacks and preference
        // writes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
