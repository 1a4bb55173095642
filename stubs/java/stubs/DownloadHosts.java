// Stand-in for the two download hosts the app names (downloads.example and www.apkcatalog.example),
// which can't be reached here: a small HTTP file server on loopback. The JVM's standard proxy settings
// point at it, so the app's URLs stay as written. A GET for http://HOST/PATH answers with the file
// ROOT/HOST/PATH (PATH URL-decoded), and 404 when there is no such file.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class DownloadHosts {

    /** What the two hosts serve, a small sample. */
    public static final Path WWW = Paths.get("stubs", "www");

    private DownloadHosts() {
    }

    /** Serves root on a free loopback port and points http.proxyHost and http.proxyPort at it. */
    public static HttpServer start(Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path file = root.resolve(host + uri.getPath());
            if (!exchange.getRequestMethod().equals("GET") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
