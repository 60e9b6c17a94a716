/*
 * STAND-IN: this is not the real activation server. It is a local test double that refuses
 * every activation request, so online activation can be tried without any outside address.
 */
package activationstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in activation server on 127.0.0.1 that answers every request with {@code 0}, the
 * numeric answer that {@code LicenseType.fromResponseCode} maps to "unlicensed" (refused).
 *
 * <p>Start: {@code java -cp target/classes activationstub.RefusingActivationServer [port]}
 * (default port 8089), then run the program with
 * {@code -Dactivation.url=http://127.0.0.1:8089/activate?}.
 */
public final class RefusingActivationServer {

    /** Default port when none is given */
    public static final int DEFAULT_PORT = 8089;

    /** Numeric answer that maps to no license */
    static final String REFUSAL = "0";

    private RefusingActivationServer() {}

    /**
     * Start the stand-in on 127.0.0.1.
     *
     * @param port port to bind; 0 picks a free one
     * @return the running server (stop it with {@code stop(0)})
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", RefusingActivationServer::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        // Only the path is logged; the query holds the activation key.
        System.out.println("[stand-in] refusing " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath());
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("[stand-in] Refusing activation server on http://127.0.0.1:"
                + server.getAddress().getPort() + "/activate?  (Ctrl+C to stop)");
    }
}
