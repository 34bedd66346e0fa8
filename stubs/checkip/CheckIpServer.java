// Stand-in for the public-address check server that NetworkMgr.findPublicIPAddress asks, which these
// machines can't reach: a plain HTTP server on a loopback port that answers each GET with an HTML
// page holding "Current IP Address: " and the address the request came from. The JVM's proxy
// settings (http.proxyHost, http.proxyPort) point NetworkMgr's request at it.
package checkip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class CheckIpServer implements AutoCloseable {
    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    public CheckIpServer() throws IOException {
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    // A connection that the closing socket still took gets no answer.
                    if (!serverSocket.isClosed())
                        answer(socket);
                } catch (IOException e) {
                    // closed, or the client went away: wait for the next one
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String requestLine = in.readLine();
        for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) {
            // read the headers up to the blank line
        }
        boolean get = requestLine != null && requestLine.startsWith("GET ");
        String page = "<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                + socket.getInetAddress().getHostAddress() + "</body></html>\r\n";
        String response = (get ? "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length()
                + "\r\nConnection: close\r\n\r\n" + page
                : "HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(response.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
