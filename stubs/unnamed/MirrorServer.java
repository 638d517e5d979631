/*
 * Serves registered bodies over TLS using a PKCS12 key store: the constructor binds one listener
 * per given port, each with a daemon accept thread that hands every connection to its own daemon
 * thread. A connection reads header bytes until a blank line (giving up past about 16 KB), skips
 * any declared request body, and looks the path up in the map that put fills, while keys from
 * allowKey gate only POST. close stops the listeners but not connections already being served.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the mirrors and the update host, servers that can't be had (JDK only): an HTTPS
 * server that answers a GET or POST at a path it was given with "HTTP/1.1 200 OK", that body, its
 * Content-Type and an exact Content-Length; a POST must carry an allowed
 * X-NVT-Access-Key-SHA256 digest (else 401); other paths get 404.
 */
public final class MirrorServer implements Closeable {
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final List<ServerSocket> listeners = new ArrayList<>();

    public MirrorServer(String bindAddress, File keyStore, String password, int... ports)
            throws IOException {
        SSLContext context;
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        for (int port : ports) {
            ServerSocket listener = context.getServerSocketFactory().createServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port), 50);
            listeners.add(listener);
            Thread thread = new Thread(() -> accept(listener), "MirrorServer-" + port);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void put(String path, byte[] body, String contentType) {
        files.put(path, new Object[]{body, contentType});
    }

    public void allowKey(String sha256Hex) {
        keys.add(sha256Hex);
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket listener : listeners) listener.close();
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread thread = new Thread(() -> serve(socket), "MirrorServer-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0 || head.size() > 16384) return;
                head.write(b);
                last = (last << 8) | b;
            }
            String[] lines = head.toString(StandardCharsets.US_ASCII).split("\r\n");
            String[] request = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            lines[i].substring(colon + 1).trim());
                }
            }
            in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Object[] file = request.length == 3 ? files.get(request[1]) : null;
            String method = request[0];
            OutputStream out = socket.getOutputStream();
            if (file == null || !(method.equals("GET") || method.equals("POST"))) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            } else if (method.equals("POST") && !keys.contains(headers.getOrDefault("x-nvt-access-key-sha256", ""))) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            } else {
                byte[] body = (byte[]) file[0];
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + file[1] + "\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken connection ends only itself
        }
    }
}
