/*
 * Tests the API client end to end against a throwaway local HttpServer that records each request
 * it gets and answers with the status, content type and body held in this instance's fields. Each
 * test sets those fields, calls get, then checks the response, the thrown message or the recorded
 * requests. The client's default headers, query parameters and the debug flag are static, so reset
 * clears them after every test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApiClientTest {

    record User(String name) {}

    final List<String> seen = new ArrayList<>();
    int status = 200;
    String type = "application/json";
    String body = "{}";

    /**
     * Binds port 0 so the OS picks a free port, and stops the server in finally so that a client
     * error still frees it.
     */
    HttpResponseData get(String path) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            var headers = exchange.getRequestHeaders();
            // headers.get returns the value list or null, so an entry reads like
            // "/api/users?a=1&a=2 [k][application/json]".
            seen.add(exchange.getRequestURI() + " " + headers.get("X-Key") + headers.get("Content-Type"));
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, 0);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        try {
            // The base ends in a slash, so URI resolution keeps /api and puts the relative path
            // under it.
            return ApiClient.INSTANCE.createClient("http://127.0.0.1:" + server.getAddress().getPort() + "/api/").get(path);
        } finally {
            server.stop(0);
        }
    }

    String failure() {
        return assertThrows(IllegalStateException.class, () -> get("u").body(User.class)).getMessage();
    }

    @AfterEach
    void reset() {
        ApiClient.headers.clear();
        ApiClient.queryParams.clear();
        DebugLog.setEnabled(false);
    }

    @Test
    void requestsCarryApiUrlAndDefaults() throws Exception {
        ApiClient.headers.put("X-Key", "k");
        ApiClient.queryParams.put("a", "2");
        assertEquals(200, get("users?a=1").status().code());
        assertEquals(List.of("/api/users?a=1&a=2 [k][application/json]"), seen);
        assertTrue(assertThrows(NullPointerException.class, () -> ApiClient.INSTANCE.createClient(null)).getMessage().contains("apiUrl"));
    }

    @Test
    void decodesLenientJsonAndRefusesOtherTypes() throws Exception {
        body = "{name: 'Ann', age: 3}";
        assertEquals("Ann", get("u").body(User.class).name());
        type = "text/plain";
        assertTrue(failure().contains("text/plain"));
    }

    @Test
    void retriesRateLimitedWithBackoff() {
        status = 429;
        long start = System.currentTimeMillis();
        assertTrue(failure().contains("429"));
        long waited = System.currentTimeMillis() - start;
        // Expects three retries with a 1 s delay that doubles each time: 1000 + 2000 + 4000 = 7000
        // ms over 4 requests, with the upper bound leaving 2 s for overhead.
        assertTrue(waited >= 7000 && waited < 9000 && seen.size() == 4);
    }

    @Test
    void failsOnErrorStatusWithoutRetry() {
        status = 500;
        // A 500 fails on the first response: one request and no retry.
        assertTrue(failure().contains("500") && seen.size() == 1);
    }

    @Test
    void timeoutsReachClientInMillis() {
        var config = new TimeoutConfig();
        ApiClient.configureTimeouts(config);
        assertEquals(List.of(30000L, 30000L, 30000L),
            List.of(config.requestTimeoutMillis, config.connectTimeoutMillis, config.socketTimeoutMillis));
    }

    @Test
    void logsOnlyWhileDebugLogEnabled() throws Exception {
        var err = System.err;
        var log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        get("off");
        DebugLog.setEnabled(true);
        get("on");
        System.setErr(err);
        // The log must begin at the "on" request, which shows that the "off" call wrote nothing
        // while logging was off.
        assertTrue(log.toString().matches("(?s)ApiClient: REQUEST: GET \\S+/api/on\nHEADERS: \\{Content-Type=.*"
            + "RESPONSE: 200\nHEADERS: .*BODY: \\{}\\s*"));
    }
}
