// Stand-in for the HTTP client library's client and default request, on java.net.http, and runtime helpers.
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.*;
import java.net.http.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

final class WebClients {
    static WebClient create(Function<ClientConfig, ?> block) {
        ClientConfig config = new ClientConfig();
        block.apply(config);
        return new WebClient(HttpClient.newBuilder().connectTimeout(Duration.ofMillis(config.timeouts.connectTimeoutMillis)).build(), config);
    }
}

final class ClientConfig {
    final NegotiationConfig negotiation = new NegotiationConfig();
    final LoggingConfig logging = new LoggingConfig();
    final TimeoutConfig timeouts = new TimeoutConfig();
    final RetryConfig retry = new RetryConfig();
    Function<DefaultRequest.Builder, ?> defaultRequest = builder -> null;
    boolean expectSuccess;

    <C> void install(Function<ClientConfig, C> plugin, Function<C, ?> block) { block.apply(plugin.apply(this)); }

    void setExpectSuccess(boolean value) { expectSuccess = value; }
}

record WebClient(HttpClient client, ClientConfig config) {
    HttpResponseData get(String path) throws Exception {
        DefaultRequest.Builder defaults = new DefaultRequest.Builder();
        config.defaultRequest.apply(defaults);
        StringBuilder target = new StringBuilder(URI.create(defaults.url).resolve(path).toString());
        defaults.urlBuilder().parameters().forEach((name, values) -> values.forEach(value -> target.append(target.indexOf("?") < 0 ? '?' : '&')
            .append(URLEncoder.encode(name, UTF_8)).append('=').append(URLEncoder.encode(value, UTF_8))));
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(target.toString())).timeout(Duration.ofMillis(config.timeouts.socketTimeoutMillis));
        defaults.headers().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
        HttpRequest request = builder.build();
        // Any level other than ALL, or none, logs nothing in this stub, while the library's lower
        // levels, such as INFO or HEADERS, still log part of the exchange.
        HttpLogger logger = config.logging.level == HttpLogLevel.ALL ? config.logging.logger : message -> {};
        RetryConfig retry = config.retry;
        for (int attempt = 0; ; attempt++) {
            logger.log("REQUEST: GET " + target + "\nHEADERS: " + request.headers().map());
            HttpResponse<String> response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .get(config.timeouts.requestTimeoutMillis, TimeUnit.MILLISECONDS);
            int status = response.statusCode();
            logger.log("RESPONSE: " + status + "\nHEADERS: " + response.headers().map() + "\nBODY: " + response.body());
            HttpResponseData data = new HttpResponseData(new HttpStatus(status), response, config.negotiation);
            if (attempt < retry.maxRetries && retry.condition.test(new RetryContext(attempt), new SentRequest(request), data)) {
                Thread.sleep((long) (retry.baseDelayMs * Math.pow(retry.base, attempt)));
            } else if (config.expectSuccess && status / 100 != 2) {
                // Every non-2xx status throws IllegalStateException here, while the library throws
                // its own response exceptions, split into 3xx, 4xx and 5xx.
                throw new IllegalStateException("HTTP status " + status + " for GET " + target);
            } else {
                return data;
            }
        }
    }
}

record HttpResponseData(HttpStatus status, HttpResponse<String> response, NegotiationConfig negotiation) {
    <T> T body(Class<T> type) throws IOException {
        String contentType = response.headers().firstValue("Content-Type").orElse("").split(";")[0].trim();
        JsonConverter converter = negotiation.converters.get(contentType);
        // An unregistered content type throws IllegalStateException in this stub, while the
        // library reports it with its own no-transformation exception.
        if (converter == null) throw new IllegalStateException("No converter for " + contentType);
        return converter.read(response.body(), type);
    }
}

record HttpStatus(int code) {}

final class DefaultRequests {
    static void defaultRequest(ClientConfig config, Function<DefaultRequest.Builder, ?> block) { config.defaultRequest = block; }
}

final class DefaultRequest {
    static final class Builder {
        String url;
        final UrlBuilder urlBuilder = new UrlBuilder(new LinkedHashMap<>());
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        void setUrl(String value) { url = value; }

        UrlBuilder urlBuilder() { return urlBuilder; }

        Map<String, List<String>> headers() { return headers; }
    }

    record UrlBuilder(Map<String, List<String>> parameters) {}
}

final class ValueBuilders {
    static void append(Map<String, List<String>> values, String name, String value) { values.computeIfAbsent(name, key -> new ArrayList<>()).add(value); }
}

final class RequestContentTypes {
    static void contentType(DefaultRequest.Builder builder, String type) { builder.headers().put("Content-Type", new ArrayList<>(List.of(type))); }
}

enum MediaType {
    DEFAULTS;

    String requestType() { return Application.INSTANCE.json(); }

    enum Application { INSTANCE; String json() { return "application/json"; } }
}

enum UnitResult { INSTANCE }

/** A duration is a long of milliseconds. */
final class Durations {
    static long of(long value, TimeUnit unit) { return unit.toMillis(value); }
}

final class DurationValue {
    static long toLong(long duration, TimeUnit unit) { return unit.convert(duration, TimeUnit.MILLISECONDS); }

    static long toMillis(long duration) { return duration; }
}
