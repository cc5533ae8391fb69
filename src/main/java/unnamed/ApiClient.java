/*
 * Builds an HTTP client bound to one base URL. createClient hands configureClient to the client
 * factory, and configureClient installs JSON negotiation, full logging, timeouts and a rate-limit
 * retry policy, then sets per-request defaults. Each plugin callback reads shared static state:
 * the timeout and retry settings, plus the mutable header and query-parameter maps. Those maps are
 * read only when configureDefaultRequest runs, so entries must be added before then to take
 * effect.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * API client configuration
 */
public final class ApiClient {
    
    /**
     * Timeout configuration
     */
    public static final TimeoutSettings timeouts = new TimeoutSettings(
        Durations.of(30, TimeUnit.SECONDS),
        Durations.of(30, TimeUnit.SECONDS),
        Durations.of(30, TimeUnit.SECONDS),
        null
    );
    
    /**
     * Retry configuration
     */
    public static final RetrySettings retryConfig = new RetrySettings(0, 0.0, 0L, 7, null);
    
    /**
     * Default headers for all requests
     */
    public static final Map<String, String> headers = new LinkedHashMap<>();
    
    /**
     * Default query parameters for all requests
     */
    public static final Map<String, String> queryParams = new LinkedHashMap<>();

    public static final ApiClient INSTANCE = new ApiClient();
    
    /**
     * Create and configure HTTP client
     */
    public final WebClient createClient(final String apiUrl) {
        // apiUrl is checked here because nothing further down checks it; configureDefaultRequest
        // passes it straight to setUrl.
        Objects.requireNonNull(apiUrl, "apiUrl");
        
        // The lambda captures apiUrl so the factory, which supplies only the config object, can
        // still set the base URL.
        return WebClients.create(config -> configureClient(apiUrl, config));
    }
    
    /**
     * Each install pairs a plugin with a callback that configures it, and every callback delegates
     * to one of the static configure methods below.
     */
    public static final UnitResult configureClient(String apiUrl, ClientConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");

        // Content negotiation for JSON
        cfg.install(
            JsonNegotiation.plugin(),
            contentNegotiation -> {
                configureContentNegotiation(contentNegotiation);

                return UnitResult.INSTANCE;
            }
        );

        // Request/response logging
        cfg.install(
            HttpLogging.plugin(),
            logging -> {
                configureLogging(logging);

                return UnitResult.INSTANCE;
            }
        );

        // Timeout configuration
        cfg.install(
            Timeouts.plugin(),
            timeoutsConfig -> {
                configureTimeouts(timeoutsConfig);

                return UnitResult.INSTANCE;
            }
        );

        // Retry configuration for rate limiting
        cfg.install(
            Retries.plugin(),
            retry -> {
                configureRetry(retry);

                return UnitResult.INSTANCE;
            }
        );

        // Default request configuration
        DefaultRequests.defaultRequest(cfg, defaultRequest -> {
            configureDefaultRequest(apiUrl, defaultRequest);

            return UnitResult.INSTANCE;
        });

        // Makes the client expect successful responses, which applies to every request made
        // through it.
        cfg.setExpectSuccess(true);
        
        return UnitResult.INSTANCE;
    }
    
    public static final UnitResult configureContentNegotiation(NegotiationConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");
        
        // Registers a converter for application/json whose serialization format is built with
        // configureJson applied, so response parsing follows those settings.
        ConverterRegistry.Defaults.register$default(cfg, MediaType.Application.INSTANCE.json(), new JsonConverter(JsonFormat.create$default(null, config -> {
            configureJson(config);
            
            return UnitResult.INSTANCE;
        }, 1, null)), null, 4, null);
        
        return UnitResult.INSTANCE;
    }
    
    public static final UnitResult configureJson(JsonSettings cfg) {
        Objects.requireNonNull(cfg, "cfg");
        
        // Fields in a response that the target type does not declare are skipped instead of
        // failing deserialization.
        cfg.setIgnoreUnknownKeys(true);
        cfg.setLenient(true);
        
        return UnitResult.INSTANCE;
    }
    
    public static final UnitResult configureLogging(LoggingConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");
        
        // Logs everything at the ALL level, but ApiClientLogger writes a message only when
        // DebugLog is enabled.
        cfg.setLevel(HttpLogLevel.ALL);
        cfg.setLogger(new ApiClientLogger());
        
        return UnitResult.INSTANCE;
    }
    
    public static final UnitResult configureTimeouts(TimeoutConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");
        
        // Each Duration is converted to milliseconds, so the 30-second defaults become 30000 for
        // request, connect and socket timeouts.
        cfg.setRequestTimeoutMillis(DurationValue.toLong(timeouts.requestTimeout(), TimeUnit.MILLISECONDS));
        cfg.setConnectTimeoutMillis(DurationValue.toLong(timeouts.connectTimeout(), TimeUnit.MILLISECONDS));
        cfg.setSocketTimeoutMillis(DurationValue.toLong(timeouts.socketTimeout(), TimeUnit.MILLISECONDS));
        
        return UnitResult.INSTANCE;
    }
    
    /**
     * Sets the retry cap from retryConfig, retries only when shouldRetry approves, and spaces
     * attempts with exponential backoff using retryConfig's backoffBase and its baseDelay
     * converted to milliseconds.
     */
    public static final UnitResult configureRetry(RetryConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");
        
        cfg.setMaxRetries(retryConfig.maxRetries());
        
        // Retry on rate limiting
        RetryConfig.retryIf$default(
            cfg,
            0,
            (context, request, response) ->
                shouldRetry(context, request, response),
            1,
            null
        );
        
        // Exponential backoff
        RetryConfig.exponentialDelay$default(
            cfg,
            retryConfig.backoffBase(),
            DurationValue.toMillis(retryConfig.baseDelay()),
            0L,
            0L,
            false,
            28,
            null
        );
        
        return UnitResult.INSTANCE;
    }
    
    public static final boolean shouldRetry(RetryContext context, SentRequest request, HttpResponseData response) {
        Objects.requireNonNull(context, "context");
        // The request is never read but must still be non-null.
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(response, "response");
        
        // Status 429 (Too Many Requests) is the only code that triggers a retry. Other failures,
        // such as 500 or 503, are returned without retrying.
        return response.status().code() == 429;
    }
    
    public static final UnitResult configureDefaultRequest(String apiUrl, final DefaultRequest.Builder cfg) {
        Objects.requireNonNull(cfg, "cfg");
        // Request paths are resolved against this base URL.
        cfg.setUrl(apiUrl);
        RequestContentTypes.contentType(cfg, MediaType.DEFAULTS.requestType());
        // Add query params
        {
            // queryParams is a LinkedHashMap, so parameters are appended in the order they were
            // inserted. For example, putting "a" and then "b" yields ?a=…&b=….
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                ValueBuilders.append(cfg.urlBuilder().parameters(), entry.getKey(), entry.getValue());
            }
        }
        {
            // Add headers
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Headers are appended in insertion order in the same way, and each entry is added
                // to every request built from these defaults.
                ValueBuilders.append(cfg.headers(), entry.getKey(), entry.getValue());
            }

            return UnitResult.INSTANCE;
        }
    }
}
