// Stand-in for the wallpaper API server (http://api.example/ and https://images.example/),
// which can't be had here. Starts it on loopback and points the JDK's http/https proxy at it.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A front socket that acts as the proxy: CONNECT is tunnelled to an HttpsServer, anything else
 * is replayed to a plain HttpServer. All threads are daemons.
 */
public final class ApiServer {
    private ApiServer() {
    }

    /** Starts the servers once per JVM (across class loaders), sets the proxy properties, returns the front port. */
    public static int start() {
        // A string literal is interned JVM-wide, so this one lock is shared by every class loader.
        synchronized ("standin.ApiServer.start") {
            String known = System.getProperty("standin.port");
            String port = known != null ? known : String.valueOf(launch());
            System.setProperty("standin.port", port);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
            return Integer.parseInt(port);
        }
    }

    private static int launch() {
        try {
            Wallpapers data = Wallpapers.load();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            InetAddress lo = InetAddress.getLoopbackAddress();
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
            http.createContext("/", data);
            http.setExecutor(pool);
            HttpsServer https = tls(lo);
            if (https != null) {
                https.createContext("/", data);
                https.setExecutor(pool);
            }
            // The servers' dispatcher threads inherit daemon status from the thread starting them.
            Thread starter = new Thread(() -> {
                http.start();
                if (https != null) https.start();
            }, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            ServerSocket front = new ServerSocket(0, 50, lo);
            InetSocketAddress plain = http.getAddress(), secure = https == null ? null : https.getAddress();
            pool.execute(() -> {
                while (!front.isClosed()) {
                    try {
                        Socket client = front.accept();
                        pool.execute(() -> relay(client, plain, secure, pool));
                    } catch (IOException ignored) {
                        // keep accepting
                    }
                }
            });
            return front.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot start the stand-in server", e);
        }
    }

    /** The HttpsServer with the keystore's certificate, or null (https off) when there is no keystore. */
    private static HttpsServer tls(InetAddress lo) throws Exception {
        Path file = Path.of(System.getProperty("standin.keystore", "target/tls/standin.p12"));
        if (!Files.isRegularFile(file)) {
            System.err.println("standin: no keystore at " + file.toAbsolutePath() + "; https is off");
            return null;
        }
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password);
        }
        // Pinned to the JDK's own provider, whatever providers a test runner has put first.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    /** Reads the request head; CONNECT gets a tunnel to the HttpsServer, anything else goes to the HttpServer. */
    private static void relay(Socket client, InetSocketAddress plain, InetSocketAddress secure, ExecutorService pool) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, tail = 0;
            while (tail != 0x0d0a0d0a && (b = in.read()) >= 0 && head.size() < 65536) {
                head.write(b);
                tail = tail << 8 | b;
            }
            byte[] bytes = head.toByteArray();
            boolean connect = new String(bytes, StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            InetSocketAddress target = connect ? secure : plain;
            if (tail != 0x0d0a0d0a || target == null) {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket back = new Socket(target.getAddress(), target.getPort());
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                back.getOutputStream().write(bytes);
            }
            AtomicBoolean done = new AtomicBoolean();
            pool.execute(() -> pipe(client, back, done));
            pipe(back, client, done);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies until one side ends; the first direction to end closes both sockets. */
    private static void pipe(Socket from, Socket to, AtomicBoolean done) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the connection ended
        }
        if (!done.getAndSet(true)) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
