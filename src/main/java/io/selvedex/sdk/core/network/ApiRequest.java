/*
 * Sends one blocking HttpURLConnection request with 10-second connect and read timeouts. It writes
 * a JSON body only when one is set, then reads the whole response as UTF-8.
 */
package io.selvedex.sdk.core.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs one request on the calling thread and tells the callback how it ended: a 2xx answer with
 * its body, else the status code (-1 when no answer came).
 */
public class ApiRequest {
    public interface Callback {
        void onSuccess(String response, int responseCode);

        void onFailure(int responseCode);
    }

    private final Callback callback;

    public ApiRequest(Callback callback) {
        this.callback = callback;
    }

    public void execute(RequestParams params) {
        // Stays -1 when an IOException comes before a status code is read, for example on a failed
        // connect.
        int code = -1;
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(params.method.name());
            if (params.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // From here on, code holds the real status. HttpURLConnection's getInputStream throws
            // IOException for error statuses such as 404, so those reach onFailure with that code.
            code = connection.getResponseCode();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4096-byte chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                response = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onFailure(code);
            return;
        }
        // Called outside the try block, so an IOException-free request reaches onSuccess exactly
        // once and never also reaches onFailure.
        callback.onSuccess(response, code);
    }
}
