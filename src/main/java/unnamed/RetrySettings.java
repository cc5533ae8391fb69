package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Retry settings of the HTTP client; baseDelay is a duration
 */
public record RetrySettings(int maxRetries, double backoffBase, long baseDelay) {

    /**
     * Each set bit of mask (0 maxRetries, 1 backoffBase, 2 baseDelay) takes that default
     */
    public RetrySettings(int maxRetries, double backoffBase, long baseDelay, int mask, Object marker) {
        this((mask & 1) != 0 ? 3 : maxRetries, (mask & 2) != 0 ? 2.0 : backoffBase,
            (mask & 4) != 0 ? Durations.of(1, TimeUnit.SECONDS) : baseDelay);
    }
}
