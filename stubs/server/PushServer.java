// Stand-in for the app's server (it can't be had here): receives what ListenService pushes.
// Start it by hand: java stubs/server/PushServer.java <port> <token>
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PushServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("push server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** On 127.0.0.1: prints each push that carries the bearer token and answers 200; others get 401. */
    public static HttpServer start(int port, String token, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/native/push", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean allowed = ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (allowed) {
                out.println("push " + body);
            }
            exchange.sendResponseHeaders(allowed ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
