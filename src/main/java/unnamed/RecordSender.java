/*
 * Sends records off the calling thread. The constructor starts its own HandlerThread and binds a
 * handler to that looper, so callers only enqueue a Message with what 1 and a SendRequest as obj.
 * Requests are posted one at a time on that single thread, in the order they were queued.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Posts records to the endpoint on its own thread: its handler takes message 1 with a SendRequest.
 */
public final class RecordSender {
    public final Logger logger = LoggerFactory.getLogger("RecordSender");
    public final ApiClient apiClient;
    public String endpoint;
    public final Handler handler;

    public RecordSender(ApiClient apiClient) {
        this.apiClient = apiClient;
        endpoint = apiClient.config.baseUrl;
        HandlerThread thread = new HandlerThread("RecordSender");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with any other what are dropped.
                if (msg.what != 1) return;
                SendRequest request = (SendRequest) msg.obj;
                try {
                    int code = RecordSender.this.apiClient.post(request.endpoint, request.body);
                    logger.debug("send", "POST %s = %s", request.endpoint, code);
                } catch (Exception e) {
                    // Failures are only logged, so one bad post leaves the thread free to serve
                    // the next message.
                    logger.error("send", e);
                }
            }
        };
    }
}
