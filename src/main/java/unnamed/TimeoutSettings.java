package unnamed;

/**
 * Timeouts of the HTTP client, each a duration
 */
public record TimeoutSettings(long requestTimeout, long connectTimeout, long socketTimeout) {

    public TimeoutSettings(long requestTimeout, long connectTimeout, long socketTimeout, Object marker) {
        this(requestTimeout, connectTimeout, socketTimeout);
    }
}
