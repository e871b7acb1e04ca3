/*
 * Exercises the services screen against a service PC run in-process on loopback, started on a
 * fresh port before each test and stopped after it. Tests seed favourites into the default shared
 * preferences, load the model, build the activity and drive its pages, favourites list, menu and
 * details dialog, then check the FavoriteServices set and the DefaultEtkaService string.
 * Favourites are stored as "ip:port:name" and the default as "ip:port". Results are read as alert
 * dialog messages or snackbar text, the latter from a private static field of Utils; the
 * package-level helpers are reused by the discovery test.
 */
package com.obnefen.etkamobile.ui.settings.socketservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.settings.AppPreferencesActivity;
import com.obnefen.etkamobile.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import servicepc.ServicePcStub;

/**
 * Services screen jobs against the service PC stand-in on 127.0.0.1: manual entry, favourites,
 * default service and a failed connect. Discovery runs apart, in ServicesDiscoveryTest.
 */
public class EtkaServicesTest extends AppTestCase {

    private SharedPreferences prefs;
    private ServicePcStub pc;
    /**
     * Kept for lifecycle steps such as pause, restart and recreate.
     */
    private ActivityController<EtkaServicesActivity> controller;
    /**
     * Reassigned after recreate, since that yields a new activity.
     */
    private EtkaServicesActivity services;

    @Before
    public void startServicePc() throws Exception {
        // Port 0 asks for a free port, read back through pc.port() wherever the tests need it.
        pc = ServicePcStub.start("127.0.0.1", 0, "Bench");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServicePc() {
        pc.stop();
    }

    @Test
    public void settingsOpenServicesWhereManualConnectStoresDefaultAndFavourite() throws Exception {
        // The model is loaded before the screen opens, as open does.
        EtkaServicesModel.INSTANCE.init(RuntimeEnvironment.getApplication());
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefsContent);
        // Clicking the preference with its screen starts the services activity, picked up as the
        // next started intent.
        screen.findPreference("etkaServices").performClick(screen.getPreferenceScreen());
        Intent next = nextStartedActivity(settings);
        services = Robolectric.buildActivity(EtkaServicesActivity.class, next).setup().get();

        manual("127.0.0.1", String.valueOf(pc.port()), "Bench");
        // With a valid address, port and name entered the connect button is visible.
        assertEquals(View.VISIBLE, services.findViewById(R.id.connectButton).getVisibility());
        services.findViewById(R.id.connectButton).performClick();
        waitForMessage(services, R.string.messageServiceConnectSuccess);
        // The default is stored without the name, the favourite with it.
        assertEquals("127.0.0.1:" + pc.port(), prefs.getString("DefaultEtkaService", ""));
        assertEquals(Set.of("127.0.0.1:" + pc.port() + ":Bench"), prefs.getStringSet("FavoriteServices", null));
    }

    @Test
    public void manualRefusesWrongAddressOrPort() throws Exception {
        open();
        // A three-part address fails the address check before the port is looked at.
        manual("10.0.0", "5000", "");
        services.findViewById(R.id.connectButton).performClick();
        assertEquals(services.getString(R.string.messageWrongIpAddressFormat), message());
        // Both ports are refused with the port message while the address itself is accepted.
        for (String port : new String[] {"1023", "65536"}) {
            manual("127.0.0.1", port, "");
            services.findViewById(R.id.connectButton).performClick();
            assertEquals(services.getString(R.string.messageWrongPortFormat), message());
        }
        // The fallback Set.of() makes a missing key and an empty set read the same.
        assertEquals(Set.of(), prefs.getStringSet("FavoriteServices", Set.of()));
    }

    @Test
    public void connectWhereNothingListensShowsConnectFailed() throws Exception {
        int dead;
        // Binding port 0 and closing the socket at once yields a port where, most likely, nothing
        // listens.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        open("127.0.0.1:" + dead + ":Spare");
        ConnectivityManager cm = (ConnectivityManager) services.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked connected so the connect is attempted and fails on the socket, naming
        // the address in brackets.
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
        select("Spare");
        services.findViewById(R.id.connectButton).performClick();
        waitUntil("the failure snackbar", () -> snack() != null);
        assertEquals(services.getString(R.string.messageConnectFailed) + " (127.0.0.1)", snack());

        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        select("Spare");
        services.findViewById(R.id.connectButton).performClick();
        waitUntil("the no-Wi-Fi snackbar", () -> services.getString(R.string.messageErrorNoWifi).equals(snack()));
        // Neither failure stores a default.
        assertEquals("", prefs.getString("DefaultEtkaService", ""));
    }

    @Test
    public void favouriteConnectsBecomesDefaultAndMenuClearsAndSetsDefault() throws Exception {
        // Only the first favourite points at the running service PC.
        open("127.0.0.1:" + pc.port() + ":Bench", "127.0.0.1:5002:Spare");
        assertEquals(2, favourites().getCount());
        select("Bench");
        services.findViewById(R.id.connectButton).performClick();
        waitForMessage(services, R.string.messageServiceConnectSuccess);
        assertEquals("127.0.0.1:" + pc.port(), prefs.getString("DefaultEtkaService", ""));

        select("Bench");
        // Page 1 of the screen is the favourites fragment, whose menu field holds the toggle item.
        EtkaServicesFavoritesFragment fav = (EtkaServicesFavoritesFragment) services.fragments.get(1);
        // While the selected favourite is the default, the toggle reads as clear.
        assertEquals(services.getString(R.string.textClearDefService), fav.menu.findItem(R.id.action_toggle_default).getTitle());
        shadowOf(services).clickMenuItem(R.id.action_toggle_default);
        assertEquals(services.getString(R.string.messageDefServiceCleared), snack());
        // A cleared default is stored as "", which the null fallback tells apart from a missing
        // key.
        assertEquals("", prefs.getString("DefaultEtkaService", null));
        assertEquals(services.getString(R.string.textSetDefService), fav.menu.findItem(R.id.action_toggle_default).getTitle());
        shadowOf(services).clickMenuItem(R.id.action_toggle_default);
        assertEquals(services.getString(R.string.messageDefServiceSet), snack());
        assertEquals("127.0.0.1:" + pc.port(), prefs.getString("DefaultEtkaService", null));
    }

    @Test
    public void favouriteEditRefusesWrongEntriesThenStoresAndRemoveDropsIt() throws Exception {
        open("127.0.0.1:5001:Old", "127.0.0.1:5002:Other");
        select("Other");
        edit("10.0.0", "5003", "Office");
        // Each refused edit shows its message and leaves the stored set as it was.
        assertEquals(services.getString(R.string.messageWrongIpAddressFormat), message());
        edit("10.1.2.3", "80", "Office");
        assertEquals(services.getString(R.string.messageWrongPortFormat), message());
        edit("127.0.0.1", "5001", "Office");
        // An address and port already held by another favourite is refused even under a new name.
        assertEquals(services.getString(R.string.messageAlreadyFavoriteCancel), message());
        assertEquals(Set.of("127.0.0.1:5001:Old", "127.0.0.1:5002:Other"), prefs.getStringSet("FavoriteServices", null));

        edit("10.1.2.3", "5003", "Office");
        // A valid edit replaces the selected favourite, so the set keeps two entries.
        assertEquals(Set.of("127.0.0.1:5001:Old", "10.1.2.3:5003:Office"), prefs.getStringSet("FavoriteServices", null));
        assertEquals("10.1.2.3:5003", row("Office").<TextView>findViewById(R.id.textViewServiceData).getText().toString());
        select("Old");
        shadowOf(services).clickMenuItem(R.id.action_toggle_default);
        edit("127.0.0.1", "5004", "Old");
        // Editing the default favourite moves the default to its new address and port.
        assertEquals("127.0.0.1:5004", prefs.getString("DefaultEtkaService", null));

        // Old is still the selection, so it is removed; as it was the default, the default becomes
        // "".
        shadowOf(services).clickMenuItem(R.id.action_remove_from_favs);
        assertEquals(1, favourites().getCount());
        assertEquals(Set.of("10.1.2.3:5003:Office"), prefs.getStringSet("FavoriteServices", null));
        assertEquals("", prefs.getString("DefaultEtkaService", null));
    }

    @Test
    public void editDialogKeepsEditsOverLeavingAndRotationAndRotatedPagesRefreshAfterConnect() throws Exception {
        String bench = "127.0.0.1:" + pc.port() + ":Bench";
        open(bench, "127.0.0.1:5002:Spare");
        select("Spare");
        shadowOf(services).clickMenuItem(R.id.action_edit_service);
        fill("10.1.2.3", "5003", "Office");
        // The dialog is left open through stop and restart; its typed values must survive for
        // update to store them.
        controller.pause().stop().restart().resume();
        update();
        assertEquals(Set.of(bench, "10.1.2.3:5003:Office"), prefs.getStringSet("FavoriteServices", null));

        select("Office");
        shadowOf(services).clickMenuItem(R.id.action_edit_service);
        // After recreate the dialog is read again as the latest dialog, so fill and update reach
        // the new one.
        services = controller.recreate().get();
        fill("10.1.2.4", "5004", "Workshop");
        update();
        assertEquals(Set.of(bench, "10.1.2.4:5004:Workshop"), prefs.getStringSet("FavoriteServices", null));

        // the rotated screen's own pages take the connect's result: the list is usable again
        select("Bench");
        services.findViewById(R.id.connectButton).performClick();
        waitForMessage(services, R.string.messageServiceConnectSuccess);
        // The list of the recreated screen is enabled, showing the connect result reached its
        // pages.
        assertTrue(favourites().isEnabled());
    }

    /** Stores the favourites, loads the model as the splash screen does, and opens the services screen. */
    private void open(String... favourites) {
        // Set.of throws on duplicate favourites; commit writes at once so init reads the seeded
        // set.
        prefs.edit().putStringSet("FavoriteServices", new HashSet<>(Set.of(favourites))).commit();
        EtkaServicesModel.INSTANCE.init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(EtkaServicesActivity.class).setup();
        services = controller.get();
    }

    private void manual(String ip, String port, String name) {
        ((TabHost) services.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Page 0 is the manual entry fragment.
        View page = services.fragments.get(0).getView();
        ((EditText) page.findViewById(R.id.serviceAddressDefDetails)).setText(ip);
        ((EditText) page.findViewById(R.id.editTextServicePortDefDetails)).setText(port);
        ((EditText) page.findViewById(R.id.serviceNameDefDetails)).setText(name);
        // Idling runs main-thread work posted for the text changes before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView favourites() {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = services.findViewById(R.id.listViewFavorites);
        // A raw 1000 is an UNSPECIFIED measure spec of size 1000; measure and layout are needed
        // because rows exist as children only once laid out.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** The favourites row that shows this name. */
    private View row(String name) {
        ListView list = favourites();
        // Only laid-out rows are searched; a name not found fails the test with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(list.getChildAt(i).<TextView>findViewById(R.id.textViewServiceName).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no favourite named " + name);
    }

    private void select(String name) {
        View row = row(name);
        ListView list = favourites();
        // The child index is passed as the position, which matches while the list shows its first
        // row at the top.
        list.performItemClick(row, list.indexOfChild(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the details dialog of the selected favourite, enters the values and taps Update. */
    private void edit(String ip, String port, String name) {
        shadowOf(services).clickMenuItem(R.id.action_edit_service);
        fill(ip, port, name);
        update();
    }

    /** Enters the values into the open details dialog. */
    private static void fill(String ip, String port, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        // The details dialog is taken as the most recent dialog, so any later dialog would be
        // filled instead.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.serviceAddressDefDetails)).setText(ip);
        ((EditText) dialog.findViewById(R.id.editTextServicePortDefDetails)).setText(port);
        ((EditText) dialog.findViewById(R.id.serviceNameDefDetails)).setText(name);
    }

    /** Taps Update in the open details dialog. */
    private static void update() {
        // Idling first lets the dialog show; idling after lets the update's results reach the list
        // and preferences.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog was shown or the latest one was dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    static void waitForMessage(Activity activity, int id) throws InterruptedException {
        // The expected text is looked up again each time the condition is evaluated.
        waitUntil(activity.getString(id), () -> activity.getString(id).equals(message()));
    }

    static String snack() {
        try {
            // Utils keeps the current snackbar in a private static field, read here by reflection.
            Field field = Utils.class.getDeclaredField("snack");
            field.setAccessible(true);
            Snackbar snack = (Snackbar) field.get(null);
            // Null means no snackbar has been shown since the field was last set.
            return snack == null ? null : snack.getView().<TextView>findViewById(R.id.snackbar_text).getText().toString();
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of reading as an empty snackbar.
            throw new AssertionError(e);
        }
    }
}
