/*
 * Stand-in for the catalogue service PC that the app reaches over the local network, for
 * development and tests only. Written from the app's callers (BaseSocketDataPuller,
 * EtkaServiceSocket, EtkaServicesAutoFragment); it answers GetVehicleFromOrder and GetTnrStockOnly
 * from a small data file, and the UDP discovery request with its host, port and name.
 *
 * Run: java -cp <classes> servicepc.ServicePcStub [both|tcp|udp] [tcpPort] [udpPort] [name] [dataFile] [bindAddress]
 * defaults: both 5000 7654 ETKA-PC stubs/servicepc/data.properties 127.0.0.1
 * In udp mode tcpPort is only the port the discovery reply announces. Bind 0.0.0.0 to receive
 * broadcasts, and do that only inside a private network namespace.
 */
package servicepc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServicePcStub {

    public static final String DEFAULT_DATA = "stubs/servicepc/data.properties";
    public static final int DISCOVERY_PORT = 7654;

    private static final int EOT = 4;
    private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
    private static final SecretKeySpec KEY = new SecretKeySpec("YOUR_ENCRYPTION_KEY".getBytes(StandardCharsets.US_ASCII), "Blowfish");
    private static final String REQUEST = "ETKA_MOBILE_CONNECT_REQUEST";
    private static final String RESPONSE = "ETKA_MOBILE_CONNECT_RESPONSE";

    private final Properties data = new Properties();
    private final String bindAddress;
    private final String name;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private DatagramSocket udp;
    private int tcpPort;

    private ServicePcStub(String bindAddress, int tcpPort, String name, String dataFile) throws IOException {
        this.bindAddress = bindAddress;
        this.tcpPort = tcpPort;
        this.name = name.replace(':', '-');
        if (dataFile != null) {
            try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
                data.load(r);
            }
        }
    }

    /** Starts the TCP service with the default data file; tcpPort 0 picks a free port. */
    public static ServicePcStub start(String bindAddress, int tcpPort, String name) throws IOException {
        return start(bindAddress, tcpPort, name, DEFAULT_DATA);
    }

    public static ServicePcStub start(String bindAddress, int tcpPort, String name, String dataFile) throws IOException {
        ServicePcStub stub = new ServicePcStub(bindAddress, tcpPort, name, dataFile);
        stub.server = new ServerSocket();
        stub.server.bind(new InetSocketAddress(bindAddress, tcpPort));
        stub.tcpPort = stub.server.getLocalPort();
        daemon(stub::acceptLoop);
        return stub;
    }

    /** Starts only the UDP discovery responder; its replies announce tcpPort. */
    public static ServicePcStub startDiscovery(String bindAddress, int udpPort, int tcpPort, String name) throws IOException {
        return new ServicePcStub(bindAddress, tcpPort, name, null).addDiscovery(udpPort);
    }

    /** Adds the UDP discovery responder on udpPort (0 picks a free port) to this stub. */
    public ServicePcStub addDiscovery(int udpPort) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(bindAddress, udpPort));
        daemon(this::discoveryLoop);
        return this;
    }

    public int port() {
        return tcpPort;
    }

    public int udpPort() {
        return udp == null ? -1 : udp.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (udp != null) {
            udp.close();
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "servicepc");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                // server closed
            }
        }
    }

    /** One connection: answer each 0x04-framed request until the client closes. */
    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != EOT) {
                    req.write(b);
                    continue;
                }
                out.write(answer(req.toString(StandardCharsets.UTF_8)));
                out.write(EOT);
                out.flush();
                req.reset();
            }
        } catch (IOException e) {
            // client gone
        } finally {
            clients.remove(s);
        }
    }

    /** Decodes a plain or encrypted request and returns the reply in the same mode. */
    private byte[] answer(String request) {
        boolean plain = request.trim().startsWith("<");
        String xml;
        try {
            if (plain) {
                // UTF-8, as the request's XML declares
                xml = request;
            } else {
                byte[] raw = Base64.getMimeDecoder().decode(request.trim());
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(raw, 0, 8));
                xml = new String(cipher.doFinal(raw, 8, raw.length - 8), StandardCharsets.UTF_8);
            }
            xml = respond(xml);
        } catch (Exception e) {
            xml = response(500, "", "<ErrorText>" + esc("Bad request: " + e) + "</ErrorText>");
        }
        if (plain) {
            return xml.getBytes(StandardCharsets.UTF_8);
        }
        try {
            // IV' and ciphertext, as the app's request; the app drops the first decrypted block.
            byte[] iv = new byte[8];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[8 + enc.length];
            System.arraycopy(iv, 0, all, 0, 8);
            System.arraycopy(enc, 0, all, 8, enc.length);
            return Base64.getEncoder().encode(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String respond(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        String command = root.getAttribute("command");
        String language = text(root, "Language");
        if ("GetVehicleFromOrder".equals(command)) {
            String order = text(root, "Vehicle").trim().toUpperCase();
            String vin = data.getProperty("order." + order);
            if (vin == null) {
                return status(command, order, "Unknown order number " + order);
            }
            return response(200, command, "<Vehicle><Vin>" + esc(vin) + "</Vin></Vehicle>");
        }
        if ("GetTnrStockOnly".equals(command)) {
            String tnr = text(root, "Tnr").replaceAll("\\s", "").toUpperCase();
            String part = data.getProperty("part." + tnr);
            if (part == null) {
                return status(command, tnr, "No stock data for part number " + tnr);
            }
            // description|stock|location|dealer price|currency|DMSActive
            String[] v = part.split("\\|", -1);
            return response(200, command, "<Data><Description>"
                    + esc(data.getProperty("part." + tnr + "." + language, v[0]))
                    + "</Description><Stock>" + esc(v[1]) + "</Stock><Location>" + esc(v[2])
                    + "</Location><DealerPrice>" + esc(v[3]) + "</DealerPrice><Currency>" + esc(v[4])
                    + "</Currency><DMSActive>" + esc(v[5]) + "</DMSActive></Data>");
        }
        return response(400, command, "<ErrorText>Unknown command " + esc(command) + "</ErrorText>");
    }

    /** 404 for an unknown key, or the status and text a "status.KEY=code|text" entry sets. */
    private String status(String command, String key, String notFound) {
        String[] v = data.getProperty("status." + key, "404|" + notFound).split("\\|", 2);
        return response(Integer.parseInt(v[0]), command, "<ErrorText>" + esc(v[1]) + "</ErrorText>");
    }

    private static String response(int status, String command, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response status=\"" + status + "\" command=\""
                + esc(command) + "\">" + body + "</Response>";
    }

    private static String text(Element root, String tag) {
        NodeList nl = root.getElementsByTagName(tag);
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Answers "ETKA_MOBILE_CONNECT_REQUEST_<port>" to the sender at that port. */
    private void discoveryLoop() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String text = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                if (!text.startsWith(REQUEST)) {
                    continue;
                }
                int replyPort = p.getPort();
                try {
                    replyPort = Integer.parseInt(text.substring(REQUEST.length() + 1));
                } catch (RuntimeException e) {
                    // no port named: answer the sender's port
                }
                String host = bindAddress;
                if (udp.getLocalAddress().isAnyLocalAddress()) {
                    // the local address the route back to the sender uses; connect sends nothing
                    try (DatagramSocket probe = new DatagramSocket()) {
                        probe.connect(p.getAddress(), replyPort);
                        host = probe.getLocalAddress().getHostAddress();
                    }
                }
                byte[] reply = (RESPONSE + "_" + host + ":" + tcpPort + ":" + name).getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), replyPort));
            } catch (IOException e) {
                // socket closed, or one reply failed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "both";
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
        int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : DISCOVERY_PORT;
        String name = args.length > 3 ? args[3] : "ETKA-PC";
        String dataFile = args.length > 4 ? args[4] : DEFAULT_DATA;
        String bind = args.length > 5 ? args[5] : "127.0.0.1";
        ServicePcStub stub = "udp".equals(mode)
                ? startDiscovery(bind, udpPort, tcpPort, name)
                : start(bind, tcpPort, name, dataFile);
        if ("both".equals(mode)) {
            stub.addDiscovery(udpPort);
        }
        if (stub.server != null) {
            System.out.println("TCP " + bind + ":" + stub.port());
        }
        if (stub.udp != null) {
            System.out.println("UDP " + bind + ":" + stub.udpPort());
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
