/*
 * Stand-in for the real application server that EarPatcher's URL check probes:
 * it serves the files of a folder in its place, over HTTP, or over HTTPS with a
 * PKCS12 key store, on 127.0.0.1 only. Like a servlet container, it collapses
 * repeated slashes in the path. Not part of the tool.
 *
 * Run: java stubs/PageServer.java <folder> <port> [<keystore.p12> <password>]
 */
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PageServer {

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toRealPath();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1]));
        HttpServer server;
        if (args.length > 2) {
            char[] password = args[3].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(args[2]))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            // The JDK reads "//dm/dm.do" as authority "dm", so take the path from the raw request URI.
            String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            Path file = root.resolve(path.substring(1)).normalize();
            boolean found = exchange.getRequestMethod().equals("GET")
                    && Files.isRegularFile(file) && file.toRealPath().startsWith(root);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + root + " on 127.0.0.1:" + args[1]);
    }
}
