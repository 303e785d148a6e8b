package unnamed;

/** One body to post to an endpoint. */
public final class SendRequest {
    public final String endpoint;
    public final String body;

    public SendRequest(String endpoint, String body) {
        this.endpoint = endpoint;
        this.body = body;
    }
}
