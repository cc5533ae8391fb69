// Stand-in for the HTTP client library's plugins: JSON on Jackson, logging, timeouts, retries.
package unnamed;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.util.*;
import java.util.function.Function;

final class JsonNegotiation {
    static Function<ClientConfig, NegotiationConfig> plugin() { return config -> config.negotiation; }
}

final class NegotiationConfig { final Map<String, JsonConverter> converters = new HashMap<>(); }

final class ConverterRegistry {
    static final class Defaults {
        static void register$default(NegotiationConfig config, String contentType, JsonConverter converter,
                Function<JsonConverter, ?> configuration, int mask, Object marker) {
            if ((mask & 4) == 0) configuration.apply(converter);
            config.converters.put(contentType, converter);
        }
    }
}

record JsonConverter(JsonMapper mapper) {
    <T> T read(String body, Class<T> type) throws IOException { return mapper.readValue(body, type); }
}

final class JsonFormat {
    static JsonMapper create$default(JsonMapper from, Function<JsonSettings, ?> block, int mask, Object marker) {
        JsonSettings settings = new JsonSettings((mask & 1) != 0 ? JsonMapper.builder() : from.rebuild());
        block.apply(settings);
        return settings.builder().build();
    }
}

record JsonSettings(JsonMapper.Builder builder) {
    void setIgnoreUnknownKeys(boolean value) { builder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !value); }

    void setLenient(boolean value) { builder.configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, value).configure(JsonReadFeature.ALLOW_SINGLE_QUOTES, value); }
}

final class HttpLogging {
    static Function<ClientConfig, LoggingConfig> plugin() { return config -> config.logging; }
}

enum HttpLogLevel { ALL }

interface HttpLogger { void log(String message); }

final class LoggingConfig {
    HttpLogLevel level;
    HttpLogger logger;

    void setLevel(HttpLogLevel value) { level = value; }

    void setLogger(HttpLogger value) { logger = value; }
}

final class Timeouts {
    static Function<ClientConfig, TimeoutConfig> plugin() { return config -> config.timeouts; }
}

/** socket: until the response's headers; request: the whole exchange */
final class TimeoutConfig {
    /**
     * These start at 0, which java.net.http rejects as a timeout, while the library treats an
     * unset timeout as unlimited.
     */
    long requestTimeoutMillis, connectTimeoutMillis, socketTimeoutMillis;

    void setRequestTimeoutMillis(long value) { requestTimeoutMillis = value; }

    void setConnectTimeoutMillis(long value) { connectTimeoutMillis = value; }

    void setSocketTimeoutMillis(long value) { socketTimeoutMillis = value; }
}

final class Retries {
    static Function<ClientConfig, RetryConfig> plugin() { return config -> config.retry; }
}

record RetryContext(int retryCount) {}

record SentRequest(HttpRequest request) {}

final class RetryConfig {
    int maxRetries;
    Condition condition;
    double base;
    long baseDelayMs;

    void setMaxRetries(int value) { maxRetries = value; }

    static void retryIf$default(RetryConfig config, int maxRetries, Condition condition, int mask, Object marker) {
        if ((mask & 1) == 0) config.maxRetries = maxRetries;
        config.condition = condition;
    }

    /** Retry n waits baseDelayMs * base^n: no cap, no jitter, no Retry-After. */
    static void exponentialDelay$default(RetryConfig config, double base, long baseDelayMs, long maxDelayMs,
            long randomizationMs, boolean respectRetryAfterHeader, int mask, Object marker) {
        config.base = base;
        config.baseDelayMs = baseDelayMs;
    }

    interface Condition { boolean test(RetryContext context, SentRequest request, HttpResponseData response); }
}
