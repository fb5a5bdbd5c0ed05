/*
 * Stand-in for the app's back-end server, on this machine only. POST appends the JSON body at its
 * path; GET returns a JSON array of all that was posted at that path, oldest first.
 * Run by hand: java stubs/backend/BackendServer.java 8089
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    public static HttpServer start(int port) throws Exception {
        final Map<String, List<String>> posted = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            List<String> bodies = posted.computeIfAbsent(path, p -> new ArrayList<>());
            byte[] reply;
            synchronized (bodies) {
                if (exchange.getRequestMethod().equals("POST")) {
                    bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                    reply = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    reply = ("[" + String.join(",", bodies) + "]").getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8089");
        start(port);
        System.out.println("BackendServer on http://127.0.0.1:" + port);
    }
}
