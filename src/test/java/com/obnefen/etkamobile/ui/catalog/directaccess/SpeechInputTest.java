/*
 * Robolectric tests of the speech button on a logged-in direct-access screen. They cover the
 * RECORD_AUDIO request, the recognizer intent started after the grant with its first result
 * landing in the VIN field, and the toast shown when no recognizer can be started. Robolectric
 * neither answers permission requests nor hosts a recognizer, so the tests grant the permission,
 * call the callback and deliver results by hand.
 */
package com.obnefen.etkamobile.ui.catalog.directaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.SessionModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Speech input on the direct-access screen: the phone's recognizer fills the VIN field. */
public class SpeechInputTest extends AppTestCase {

    /**
     * This is the same VIN as DirectAccessTest.GOLF, kept here as its own constant.
     */
    private static final String GOLF = "WVWZZZ1KZ8W000001";

    @Test
    public void microphoneAsksPermissionThenRecognizerFillsVin() throws Exception {
        DirectAccessActivity direct = loggedInDirectAccess();
        // Without the permission, the speech button asks for RECORD_AUDIO with request code 4
        // instead of starting the recognizer.
        direct.findViewById(R.id.button_speech).performClick();
        PermissionsRequest asked = shadowOf(direct).getLastRequestedPermission();
        assertEquals(4, asked.requestCode);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        // the phone asks the user first, not yet the recognizer
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(direct).getNextStartedActivityForResult().intent.getAction());

        shadowOf(direct.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is made on the application shadow, and the callback is called by hand with the
        // same code 4 the screen asked with.
        direct.onRequestPermissionsResult(4, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult recognizer = shadowOf(direct).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        assertEquals("en", recognizer.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // The recognizer returns two guesses, and only the first lands in the field.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(GOLF, "VW Golf")));
        shadowOf(direct).receiveResult(recognizer.intent, Activity.RESULT_OK, heard);
        assertEquals(GOLF, ((TextView) direct.findViewById(R.id.editTextVin)).getText().toString());
        assertTrue(direct.findViewById(R.id.queryButton).isEnabled());
    }

    @Test
    public void phoneWithoutRecognizerSaysSo() throws Exception {
        DirectAccessActivity direct = loggedInDirectAccess();
        shadowOf(direct.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With activity checks on, an intent that no installed activity handles cannot be started,
        // and no recognizer is installed in the test.
        shadowOf(direct.getApplication()).checkActivities(true);
        direct.findViewById(R.id.button_speech).performClick();
        assertEquals("Speech not supported", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the screen without the splash screen's intent; polling instead of asserting lets a
     * login from the saved data that completes after setup still pass.
     */
    private static DirectAccessActivity loggedInDirectAccess() throws InterruptedException {
        saveLogin();
        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class).setup().get();
        waitUntil("logged in", () -> SessionModel.INSTANCE.isLogged());
        return direct;
    }
}
