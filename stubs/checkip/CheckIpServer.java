// Stand-in for the public-address check server that NetworkMgr.findPublicIPAddress asks, which these
// machines can't reach: a plain HTTP server on a loopback port that answers each GET with an HTML
// page holding "Current IP Address: " and the address the request came from. The JVM's proxy
// settings (http.proxyHost, http.proxyPort) point NetworkMgr's request at it.
package checkip;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class CheckIpServer implements AutoCloseable {
    private final HttpServer server;

    public CheckIpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                    + exchange.getRemoteAddress().getAddress().getHostAddress() + "</body></html>\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
