/*
 * Sends a JSON body in one HTTP POST and returns the status code, opening and closing a connection
 * each call. The connection is set up for output, written, asked for its response code and then
 * disconnected.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts JSON bodies over HTTP. */
public final class ApiClient {
    public final RequestConfig config;

    public ApiClient(RequestConfig config) {
        this.config = config;
    }

    /** Posts body as JSON to url and returns the HTTP status code. */
    public int post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, or writing the body fails.
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The stream is closed before getResponseCode so the whole body is sent first.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the exchange; error statuses such as 500 are
            // returned, not thrown.
            return connection.getResponseCode();
        } finally {
            // Runs on success and on any IOException, so no connection stays open.
            connection.disconnect();
        }
    }
}
