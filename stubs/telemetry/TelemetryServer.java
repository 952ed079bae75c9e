/*
 * Stand-in for the telemetry server that watch17 posts to, which can't be had here. It listens on
 * the loopback address, keeps each post (POST /web/services/WATCH15), logs it as one line and answers
 * it with a reply made from it: its number in this run and how many of its sensor readings carry a
 * value. GET /qg.php/ answers with the last post kept. Run: see the README.
 */
package telemetry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TelemetryServer {
    public final List<JsonObject> posts = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public TelemetryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/web/services/WATCH15", this::post);
        server.createContext("/qg.php/", this::last);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void post(HttpExchange exchange) throws IOException {
        JsonObject post;
        try {
            post = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            post = null;
        }
        if (post == null || !post.has("clientId")) {
            answer(exchange, 400, "{}");
            return;
        }
        int readings = 0;
        if (post.has("sensors")) {
            for (JsonElement sensor : post.getAsJsonArray("sensors")) {
                JsonElement value = sensor.getAsJsonObject().get("value");
                if (value != null && !value.getAsString().isEmpty()) {
                    readings++;
                }
            }
        }
        post.addProperty("reply", "#" + (posts.size() + 1) + " readings " + readings);
        posts.add(post);
        System.out.println(post);
        answer(exchange, 200, post.toString());
    }

    private void last(HttpExchange exchange) throws IOException {
        if (posts.isEmpty()) {
            answer(exchange, 404, "{}");
        } else {
            answer(exchange, 200, posts.get(posts.size() - 1).toString());
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TelemetryServer server = new TelemetryServer(args.length > 0 ? Integer.parseInt(args[0]) : 10035);
        System.out.println("Telemetry server on 127.0.0.1:" + server.getPort());
    }
}
