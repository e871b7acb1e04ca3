/*
 * Starts the splash screen with intents another app or a browser would send, first checking that
 * the package manager resolves each one to SplashActivity. It then follows the screens the splash
 * leads to. A shared settings text changes a stored preference and ends the session. A link with a
 * vin query parameter carries the VIN through direct access into the catalogue.
 */
package com.obnefen.etkamobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.ui.catalog.navigation.MainNavigationActivity;
import com.obnefen.etkamobile.ui.settings.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app started from outside through the splash screen's intent filters: a shared settings text
 * and a link with a VIN.
 */
public class SplashIntentTest extends AppTestCase {

    private static final String VIN = "WVWZZZ1KZ8W000001";

    @Test
    public void sharedSettingsTextSwitchesBackendAndLogsOut() throws Exception {
        // Starts on the www backend so that the switch to dev can be seen.
        putPreference("backendEnv", "www");
        saveLogin();
        SplashActivity splash = startSplash(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Settings: backendEnv=dev"));
        assertEquals("dev", PreferenceManager.getDefaultSharedPreferences(splash).getString("backendEnv", ""));
        // The shared settings clear the saved password and log the session out.
        assertEquals("", SessionModel.INSTANCE.getPassword());
        assertFalse(SessionModel.INSTANCE.isLogged());

        // Being logged out, direct access sends the user on to the login screen.
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class, nextStartedActivity(splash)).setup().get();
        Intent next = nextStartedActivity(direct);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The login screen shows the domain of the dev backend.
        assertEquals("http://dev.etkamobile.example.com", ((TextView) login.findViewById(R.id.textViewDomain)).getText().toString());
    }

    @Test
    public void vinLinkOpensDirectAccessWhichQueriesTheVin() throws Exception {
        saveLogin();
        // BROWSABLE is the category a browser adds to a link it opens, and the splash screen's
        // filter has to accept it.
        SplashActivity splash = startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://etkamobile.example.com/?vin=" + VIN))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        Intent next = nextStartedActivity(splash);
        assertEquals(DirectAccessActivity.class.getName(), next.getComponent().getClassName());

        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class, next).setup().get();
        // Direct access fills in the VIN from the link and starts the query without a tap.
        assertEquals(VIN, ((TextView) direct.findViewById(R.id.editTextVin)).getText().toString());
        Intent query = nextStartedActivity(direct);
        assertEquals(MainNavigationActivity.class.getName(), query.getComponent().getClassName());
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, query).setup().get();
        waitUntil("the vehicle", () -> main.dataModel.identifiedVehicle != null);
        // The vehicle the catalogue loaded is the one whose VIN came in the link.
        assertEquals(VIN, main.dataModel.identifiedVehicle.getVin());
    }

    /** Starts the activity the intent resolves to, which must be the splash screen. */
    private static SplashActivity startSplash(Intent intent) {
        // Resolving first proves that the manifest's filters route this intent to the splash
        // screen, before the screen is started with that intent.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }
}
