package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the orders server. HTTPS on 127.0.0.1:443 with the certificate of the host in
 * OrderService's serverUrl, kept in stubs/orders-server.p12, the same file that the JVM is given as
 * its trust store (javax.net.ssl.trustStore); stubs/hosts maps that host to 127.0.0.1.
 * GET /&lt;restaurant&gt;/admin/api/orders.txt returns &lt;folder&gt;/&lt;restaurant&gt;/orders.txt, read afresh
 * at each request, so an order appended to that file arrives with the next poll; 404 when there is none.
 */
public final class OrdersServer {
    private static final Pattern ORDERS_PATH = Pattern.compile("/([^/]+)/admin/api/orders\\.txt");

    private OrdersServer() {
    }

    public static HttpsServer start(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Matcher path = ORDERS_PATH.matcher(exchange.getRequestURI().getPath());
            File orders = path.matches() ? new File(new File(folder, path.group(1)), "orders.txt") : null;
            byte[] body = orders != null && orders.isFile() ? Files.readAllBytes(orders.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
