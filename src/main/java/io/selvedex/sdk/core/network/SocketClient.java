package io.selvedex.sdk.core.network;

import io.selvedex.sdk.component.AbxLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one payload line to the SDK's socket server and reads the status code that it answers.
 * The address is stored as seventeen digits: four three-digit parts of an IPv4 address, then a
 * five-digit port ("12700000000104200" is 127.0.0.1:4200).
 */
public class SocketClient {
    private final String addressAndPort;
    private final String payload;
    /** The server's answer, or -1 when there was none. */
    public int responseCode = -1;

    public SocketClient(String addressAndPort, String payload) {
        this.addressAndPort = addressAndPort;
        this.payload = payload;
    }

    public void connect() {
        // Try-with-resources closes the socket on every path.
        try (Socket socket = new Socket()) {
            StringBuilder host = new StringBuilder();
            // Takes the parts at 0, 3, 6 and 9; parseInt drops leading zeros, so "001" gives 1.
            for (int i = 0; i < 12; i += 3) {
                host.append(i == 0 ? "" : ".").append(Integer.parseInt(addressAndPort.substring(i, i + 3)));
            }
            // The port is the characters from 12 to 16. A shorter string throws here, and the
            // catch then sets -1.
            int port = Integer.parseInt(addressAndPort.substring(12, 17));
            socket.connect(new InetSocketAddress(host.toString(), port), 5000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write((payload + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // readLine returns null when the server closes without a line; the
            // NullPointerException that follows ends in -1.
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            responseCode = Integer.parseInt(answer.trim());
        } catch (Exception e) {
            AbxLog.w("SocketClient :: connection failed : " + e, true);
            responseCode = -1;
        }
    }
}
