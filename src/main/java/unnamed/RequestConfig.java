package unnamed;

/** Where records are posted. */
public final class RequestConfig {
    public String baseUrl;
}
