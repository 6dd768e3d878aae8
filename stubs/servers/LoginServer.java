/*
 * Stand-in for the game's login server (not rebuilt here): an HTTP server on 127.0.0.1 and a free
 * port. It reads the jsonData that the login check puts in the URL; a request that carries a sign
 * is accepted (returnCode 1, with the userType, the openId and a serverSign computed from them),
 * any other is refused (returnCode 0 with a msg).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class LoginServer {
    private final HttpServer server;

    public LoginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", this::handle);
        server.start();
    }

    /** The login URL, with the "$jsonData" placeholder that the login check fills. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login?jsonData=$jsonData";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String query = exchange.getRequestURI().getRawQuery();
            JSONObject request = new JSONObject(URLDecoder.decode(
                    query.substring(query.indexOf('=') + 1), "UTF-8"));
            String sign = request.optString("sign");
            if (sign.isEmpty()) {
                answer.put("returnCode", 0).put("msg", "sign missing");
            } else {
                String openId = request.getString("openId");
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                        (openId + request.getString("timestamp") + sign).getBytes(StandardCharsets.UTF_8));
                StringBuilder serverSign = new StringBuilder();
                for (byte b : digest) {
                    serverSign.append(String.format("%02x", b));
                }
                answer.put("returnCode", 1).put("userType", request.getInt("userType"))
                        .put("serverSign", serverSign.toString()).put("openId", openId);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
