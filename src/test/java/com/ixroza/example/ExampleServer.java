package com.ixroza.example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

/**
 * The example, started once for all tests on a free port, and a way to call it over HTTP.
 */
final class ExampleServer {
    /**
     * One server shared by every test class, started the first time this class is used.
     */
    static final Main MAIN = start();

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private ExampleServer() {
    }

    private static Main start() {
        // Port 0 asks for a free port, and url reads the port actually bound. It must be set
        // before Main starts.
        System.setProperty("bus.http.port", "0");
        try {
            return new Main();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String url(String path) {
        return "http://127.0.0.1:" + MAIN.http.getPort() + path;
    }

    /** Sends a request with an optional body of the given type and header name/value pairs. */
    static HttpResponse<String> send(String method, String path, String type, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        if (headers.length > 0) {
            // headers takes name/value pairs and throws IllegalArgumentException for an odd count
            // or no arguments, hence the guard above.
            request.headers(headers);
        }
        return CLIENT.send(request.build(), BodyHandlers.ofString());
    }
}
