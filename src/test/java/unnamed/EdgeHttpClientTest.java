/*
 * Runs EdgeHttpClient against a local TLS mirror. Each test starts a fresh MirrorServer, which
 * serves the paths put into it and accepts only the keys it is told to allow. The client reaches
 * it through a NetworkProvider that returns the Robolectric application's active network. Response
 * parsing is tested apart from that server: a one-shot TLS listener writes a raw response for
 * readHttpResponse to read. The nvt.tls.keystore property must be set before the class loads,
 * because new File(null) throws.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EdgeHttpClientTest {
    static final String ADDRESS = System.getProperty("nvt.mirror.address");
    static final File KEYSTORE = new File(System.getProperty("nvt.tls.keystore"));
    /**
     * 64 hex characters (16 repeated 4 times). ManifestUpdaterTest reuses this key as the one the
     * mirror allows.
     */
    static final String KEY = "0123456789abcdef".repeat(4);
    private static final String OK = "HTTP/1.1 200 OK\r\n";
    /**
     * Frames 3 body bytes but carries 6, so a correct reader returns abc and stops. The
     * bad-framing cases add or edit headers around this block.
     */
    private static final String FRAMED = "Content-Type: t\r\nContent-Length: 3\r\n\r\nabcdef";

    private MirrorServer server;
    private EdgeHttpClient client;

    /**
     * The lambda asks for the active network on every call, not once, so the client always sees
     * the current connectivity state.
     */
    static NetworkProvider network() {
        Context context = RuntimeEnvironment.getApplication();
        return () -> context.getSystemService(ConnectivityManager.class).getActiveNetwork();
    }

    @Before
    public void setUp() throws Exception {
        // A new server for each test, closed in tearDown, so paths and keys put by one test do not
        // carry over to the next.
        server = new MirrorServer(ADDRESS, KEYSTORE, "changeit", 443, 24443);
        client = new EdgeHttpClient(network());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Hands the raw response to readHttpResponse through a one-shot TLS listener. */
    private static byte[] read(String response, String type) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection.
        try (ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName(ADDRESS))) {
            // accept blocks until the client socket below connects, so the response has to be
            // written from a separate thread; any error there is dropped.
            new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    // ISO-8859-1 turns each char into exactly one byte, so the reader receives the
                    // response byte for byte.
                    socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception ignored) {
                }
            }).start();
            // This uses the default socket factory, so the JVM's default trust settings must
            // accept the keystore's certificate or the handshake fails.
            try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(ADDRESS, listener.getLocalPort())) {
                return EdgeHttpClient.readHttpResponse(socket, type, 16);
            }
        }
    }

    @Test
    public void readHttpResponseTakesExactlyContentLength() throws Exception {
        // Only 3 of the 6 body bytes come back, as Content-Length states.
        assertArrayEquals("abc".getBytes(), read(OK + FRAMED, "t"));
    }

    @Test
    public void readHttpResponseRejectsBadFraming() throws Exception {
        // Each of these must give null: a reason phrase other than OK, a second Content-Length,
        // chunked transfer encoding, a length of 3x, a length of 17 with only 3 bytes sent,
        // Content-Type u where t is expected, and a 401 that carries a body.
        for (String response : new String[]{"HTTP/1.1 200 Fine\r\n" + FRAMED,
                OK + "Content-Length: 3\r\n" + FRAMED, OK + "Transfer-Encoding: chunked\r\n" + FRAMED,
                OK + "Content-Type: t\r\nContent-Length: 3x\r\n\r\nabc",
                OK + "Content-Type: t\r\nContent-Length: 17\r\n\r\nabc", OK + FRAMED.replace(": t", ": u"),
                "HTTP/1.1 401 Unauthorized\r\n" + FRAMED}) {
            // The response text is the assertion message, so a failure names its case. The 401
            // case expects no type.
            assertNull(response, read(response, response.startsWith("HTTP/1.1 401") ? null : "t"));
        }
        // A 401 or 403 with no body throws SubscriptionDeniedException. The framed 401 above gives
        // null instead.
        for (String status : new String[]{"401 Unauthorized", "403 Forbidden"}) {
            assertThrows(SubscriptionDeniedException.class, () -> read("HTTP/1.1 " + status + "\r\n\r\n", "t"));
        }
    }

    @Test
    public void requestsReachMirrorsOverTls() throws Exception {
        // The local server answers at entry 2 of the default mirrors; the probe test relies on the
        // same entry.
        EdgeEndpoint mirror = (EdgeEndpoint) ManifestUpdater.defaultMirrors.get(2);
        server.put("/nvt/authority/manifest.sig", new byte[64], "application/octet-stream");
        server.put("/nvt/android/v1/carrier-bundle", "bundle".getBytes(), "application/x");
        server.allowKey(KEY);
        assertArrayEquals(new byte[64], client.fetchManifest(mirror, "/nvt/authority/manifest.sig", 64));
        assertArrayEquals("bundle".getBytes(), client.requestWithDigest(mirror,
                "/nvt/android/v1/carrier-bundle", KEY, "application/x", new byte[0], null, 100));
        // A key of 64 f characters was never allowed, so the mirror refuses it and the client
        // throws SubscriptionDeniedException.
        assertThrows(SubscriptionDeniedException.class, () -> client.requestWithDigest(mirror,
                "/nvt/android/v1/carrier-bundle", "f".repeat(64), "application/x", new byte[0], null, 100));
    }

    @Test
    public void requestWithDigestRefusesBadInput() {
        EdgeEndpoint mirror = (EdgeEndpoint) ManifestUpdater.defaultMirrors.get(0);
        String path = "/nvt/android/v2/generation";
        // Each row holds endpoint, path, key and body length. All four must throw
        // IllegalArgumentException: an uppercase key, a 4097-byte body, the manifest path, and an
        // endpoint with another host name.
        for (Object[] c : new Object[][]{{mirror, path, KEY.toUpperCase(), 0}, {mirror, path, KEY, 4097},
                {mirror, "/nvt/authority/manifest.sig", KEY, 0},
                {new EdgeEndpoint(ADDRESS, "other.example", 443), path, KEY, 0}}) {
            assertThrows(IllegalArgumentException.class, () -> client.requestWithDigest((EdgeEndpoint) c[0],
                    (String) c[1], (String) c[2], "t", new byte[(int) c[3]], null, 100));
        }
    }

    @Test
    public void probeEndpointsPutsReachableMirrorFirst() {
        // Port 1 is expected to refuse connections, so this endpoint sorts after the open one even
        // though it is listed first.
        EdgeEndpoint closed = new EdgeEndpoint(ADDRESS, "mirror1.example", 1);
        EdgeEndpoint open = (EdgeEndpoint) ManifestUpdater.defaultMirrors.get(2);
        List<EdgeEndpoint> probed = client.probeEndpoints(Arrays.asList(closed, open));
        assertEquals(Arrays.asList(open, closed), probed);
    }
}
