/*
 * Replacement for the SDK's collection server, which cannot be had here: one small server on
 * 127.0.0.1 and free ports. Over HTTP it keeps every uploaded event and forget-me request, and
 * serves each app key the app config that the run gives it (404 for one it was not given); a first
 * open is answered with the deferred deeplink that the run gives for the app key, if any. On its
 * socket it answers a payload line that names an app key with 200, anything else with 400.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {
    /** Every uploaded event, in the order they arrived. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> forgetRequests = new CopyOnWriteArrayList<>();
    public final List<String> socketPayloads = new CopyOnWriteArrayList<>();
    /** App key to the app config (JSON text) that is served for it. */
    public final Map<String, String> configs = new ConcurrentHashMap<>();
    /** App key to the deeplink that its first open is answered with. */
    public final Map<String, String> deferredDeeplinks = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ServerSocket socket;

    public SdkServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/events/", exchange -> {
            JSONObject body = readJson(exchange);
            JSONArray batch = body.optJSONArray("events");
            JSONObject answer = new JSONObject();
            for (int i = 0; batch != null && i < batch.length(); i++) {
                JSONObject event = batch.optJSONObject(i);
                events.add(event);
                String deferred = deferredDeeplinks.get(body.optString("appkey"));
                if ("first_open".equals(event.optString("event_name")) && deferred != null) {
                    put(answer, "deferred_deeplink", deferred);
                }
            }
            answer(exchange, batch == null ? 400 : 200, answer.toString());
        });
        http.createContext("/config/", exchange -> {
            String config = configs.get(lastPathPart(exchange));
            answer(exchange, config == null ? 404 : 200, config == null ? "{}" : config);
        });
        http.createContext("/gdpr/", exchange -> {
            forgetRequests.add(readJson(exchange));
            answer(exchange, 200, "{}");
        });
        http.start();

        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    String payload = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    socketPayloads.add(payload);
                    boolean named = payload != null && payload.startsWith("{") && !new JSONObject(payload).optString("appkey").isEmpty();
                    OutputStream out = client.getOutputStream();
                    out.write((named ? "200\n" : "400\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    // a client that went away, or the socket closed by stop()
                }
            }
        }, "SdkServer-socket");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The base URL of the HTTP endpoints. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The socket's address in the SDK's stored form: four three-digit parts, five-digit port. */
    public String socketAddress() {
        return String.format("127000000001%05d", socket.getLocalPort());
    }

    public void stop() throws IOException {
        http.stop(0);
        socket.close();
    }

    private static String lastPathPart(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
