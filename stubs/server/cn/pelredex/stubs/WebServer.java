/*
 * Stand-in for the web servers behind the app's fixed https:// URLs (files.example,
 * files.server.example, m.nrlptt.com, ...). One HTTPS server on 127.0.0.1:443, reached through
 * the host names in stubs/hosts (-Djdk.net.hosts.file) and the certificate the build makes with
 * keytool (target/stub-tls.p12, also the trust store: -Djavax.net.ssl.trustStore). It serves the
 * files under stubs/web by request path, whatever the host: GET /a/b answers stubs/web/a/b, any
 * other path 404. Endpoints that do more are added with handle(path, handler).
 */
package cn.pelredex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServer {
    private static WebServer running;

    public final HttpsServer server;
    /** The folder whose files are served; a test may point it elsewhere. */
    public volatile Path root = Paths.get("stubs", "web");

    private WebServer(HttpsServer server) {
        this.server = server;
        handle("/", this::serveFile);
    }

    /** The stand-ins' TLS: the build's certificate (also the clients' trust store) as the server key. */
    static SSLContext tls() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** Starts the server once per class loader and returns it; waits up to 30 s for a busy port. */
    public static synchronized WebServer start() throws Exception {
        if (running != null) return running;
        SSLContext tls = tls();
        HttpsServer server = HttpsServer.create();
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 443), 50);
                break;
            } catch (BindException busy) {
                if (tries >= 30) throw busy;
                Thread.sleep(1000);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-web");
            t.setDaemon(true);
            return t;
        }));
        running = new WebServer(server);
        server.start();
        return running;
    }

    /** Routes requests whose path starts with path (the longest match wins) to handler. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    private void serveFile(HttpExchange exchange) throws java.io.IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = file.startsWith(root) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
