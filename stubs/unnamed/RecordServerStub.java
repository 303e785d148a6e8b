// Stands in for the record service: an HTTP server on 127.0.0.1 that keeps each body posted to it.
package unnamed;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public final class RecordServerStub implements AutoCloseable {
    private final HttpServer server;
    private final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    /** Starts on an ephemeral port of 127.0.0.1. */
    public RecordServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Where to post records. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/record";
    }

    /** The next body posted, waiting up to timeoutMillis; null if none came. */
    public String takeBody(long timeoutMillis) throws InterruptedException {
        return bodies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The body's payload field, base64-decoded and gunzipped. */
    public static String payload(String body) throws Exception {
        final byte[] compressed = Base64.getMimeDecoder().decode(new JSONObject(body).getString("payload"));
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
