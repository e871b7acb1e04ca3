/*
 * Runs the services screen's discovery scan against a service PC process launched in another
 * network namespace, since the scan broadcasts on every interface. Setup first insists that the
 * only non-loopback address here is the expected one, then starts the process and reads its output
 * up to a "UDP " line, taking the TCP port from the "TCP " line. The test scans, adds the found
 * service to favourites and connects to it, then stops the process and scans again to get the
 * no-service message.
 */
package com.obnefen.etkamobile.ui.settings.socketservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Discovery broadcasts on every interface, so this runs only inside the etka-app network
 * namespace of .ci/netns, with the service PC stand-in started in etka-pc:
 * ip netns exec etka-app mvn -B -o surefire:test -Dtest=ServicesDiscoveryTest
 */
public class ServicesDiscoveryTest extends AppTestCase {

    private Process pc;
    private int port;

    @Before
    public void startServicePcInItsNamespace() throws Exception {
        // Collects "interface address" for each up, non-loopback interface.
        List<String> reach = new ArrayList<>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && !nif.isLoopback()) {
                for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                    reach.add(nif.getName() + " " + a.getAddress().getHostAddress());
                }
            }
        }
        // Link-local IPv6 on the namespace's link is dropped so only the fixed address is
        // compared.
        reach.removeIf(s -> s.startsWith("etka-veth0 fe80:"));
        // The check needs exactly this one entry; any other interface means the test is outside
        // its namespace.
        if (!reach.equals(List.of("etka-veth0 10.213.7.1"))) {
            fail("ServicesDiscoveryTest broadcasts, so it must run inside the etka-app network namespace "
                    + "(.ci/netns, then ip netns exec etka-app mvn ...); interfaces here: " + reach);
        }
        // Runs the stub source directly with the java launcher inside the other namespace; stderr
        // is merged so failures show up in the collected output.
        pc = new ProcessBuilder("ip", "netns", "exec", "etka-pc", "java", "stubs/servicepc/ServicePcStub.java",
                "both", "0", "7654", "Workshop-PC", "stubs/servicepc/data.properties", "0.0.0.0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        StringBuilder seen = new StringBuilder();
        // Stops at the first "UDP " line or at end of stream; a process that dies early ends the
        // loop with port still 0.
        for (String line; (line = out.readLine()) != null && !line.startsWith("UDP "); ) {
            seen.append(line).append('\n');
            if (line.startsWith("TCP ")) {
                // The port is the text after the last ':' of the TCP line, e.g. "…:41234" gives
                // 41234.
                port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
            }
        }
        assertTrue("service PC stand-in did not start in the etka-pc namespace:\n" + seen, pc.isAlive() && port > 0);
    }

    @After
    public void stopServicePc() throws Exception {
        // Null when setup failed before the process started.
        if (pc != null) {
            pc.destroy();
            // Waiting after destroy makes sure the process is gone before the next test.
            pc.waitFor();
        }
    }

    @Test
    public void autoTabFindsServicePcAddsItToFavouritesAndConnects() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        EtkaServicesModel.INSTANCE.init(RuntimeEnvironment.getApplication());
        EtkaServicesActivity services = Robolectric.buildActivity(EtkaServicesActivity.class).setup().get();
        ((TabHost) services.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        ListView list = scan(services);
        // Exactly one service answers the scan.
        assertEquals(1, list.getChildCount());
        assertEquals("Workshop-PC", list.getChildAt(0).<TextView>findViewById(R.id.textViewServiceName).getText().toString());
        assertEquals("10.213.7.2:" + port, list.getChildAt(0).<TextView>findViewById(R.id.textViewServiceData).getText().toString());

        select(list);
        shadowOf(services).clickMenuItem(R.id.action_add_to_favs);
        assertEquals(services.getString(R.string.messageAddedToFavorites), EtkaServicesTest.snack());
        assertEquals(Set.of("10.213.7.2:" + port + ":Workshop-PC"), prefs.getStringSet("FavoriteServices", null));

        // The row is selected again before connecting, as the add did with its own selection.
        select(list);
        services.findViewById(R.id.connectButton).performClick();
        EtkaServicesTest.waitForMessage(services, R.string.messageServiceConnectSuccess);
        assertEquals("10.213.7.2:" + port, prefs.getString("DefaultEtkaService", ""));

        // With no service PC answering, the scan ends with its message.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pc.destroy();
        pc.waitFor();
        // With the process gone no service answers, so the scan ends with the no-service snackbar.
        scan(services);
        assertEquals(services.getString(R.string.messageErrorNoLocalService), EtkaServicesTest.snack());
    }

    /** Starts a scan from the menu and waits until its progress dialog closes. */
    private static ListView scan(EtkaServicesActivity services) throws InterruptedException {
        shadowOf(services).clickMenuItem(R.id.action_refresh);
        // The dialog shown right after the refresh click is taken as the scan's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("the end of the scan", () -> !progress.isShowing());
        // Page 2's result list is laid out so its rows exist as children.
        return layout(services.fragments.get(2).getView().findViewById(R.id.listViewFoundServices));
    }

    private static ListView layout(ListView list) {
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** Taps the first row, as laid out now. */
    private static void select(ListView list) {
        // Position 0 is the first row; an empty list has no child to pass.
        layout(list).performItemClick(list.getChildAt(0), 0, 0);
    }
}
