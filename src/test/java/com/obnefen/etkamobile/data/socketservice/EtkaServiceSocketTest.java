package com.obnefen.etkamobile.data.socketservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.data.model.socket.EtkaServiceDataItem;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity.EtkaErrorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The framing of the link to the service PC that every request to it rests on, against a peer of
 * the test's own: each message is UTF-8 text closed by the end-of-transmission byte 4.
 */
public class EtkaServiceSocketTest extends AppTestCase {

    private ServerSocket server;
    private Socket pc;
    private EtkaServiceSocket socket;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        EtkaServicesModel.INSTANCE.init(RuntimeEnvironment.getApplication());
        assertEquals(EtkaErrorType.ERROR_NONE, EtkaServicesModel.INSTANCE.connectToEtkaService(
                new EtkaServiceDataItem("127.0.0.1", server.getLocalPort(), "Bench")));
        socket = EtkaServicesModel.INSTANCE.getEtkaSocket();
        pc = server.accept();
        pc.setSoTimeout(2000);
    }

    @After
    public void close() throws Exception {
        socket.close();
        pc.close();
        server.close();
    }

    @Test
    public void requestWithUmlautsGoesOutAsUtf8() throws Exception {
        assertEquals(EtkaErrorType.ERROR_NONE, socket.tryWriteSynched("<Vehicle>Größe Ö1</Vehicle>", 1000));
        byte[] sent = "<Vehicle>Größe Ö1</Vehicle>\u0004".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(sent, pc.getInputStream().readNBytes(sent.length));
    }

    @Test
    public void twoRepliesInOneReadAreReadOneByOne() throws Exception {
        pc.getOutputStream().write("<Response>Ölfilter</Response>\u0004<Response/>\u0004".getBytes(StandardCharsets.UTF_8));
        assertEquals(EtkaErrorType.ERROR_NONE, socket.tryReadSynched(1000));
        assertEquals("<Response>Ölfilter</Response>", socket.getResponse());
        assertEquals(EtkaErrorType.ERROR_NONE, socket.tryReadSynched(1000));
        assertEquals("<Response/>", socket.getResponse());
    }
}
