package com.dalverix.aem.example;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * One example host for all the tests of a JVM, and requests to it over HTTP as the author.
 */
final class TestHost {

    private static ExampleHost host;

    private TestHost() {
    }

    static synchronized ExampleHost host() throws Exception {
        if (host == null) {
            host = ExampleHost.start(0);
        }
        return host;
    }

    /** GET path with the query parameters given as name, value, name, value... */
    static HttpResponse<String> get(String path, String... params) throws Exception {
        return send(HttpRequest.newBuilder(uri(path + (params.length == 0 ? "" : "?" + form(params)))).GET());
    }

    /** POST path with the form parameters given as name, value, name, value... */
    static HttpResponse<String> post(String path, String... params) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form(params))));
    }

    private static URI uri(String path) throws Exception {
        return URI.create("http://127.0.0.1:" + host().port() + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String form(String... params) {
        return IntStream.range(0, params.length / 2).mapToObj(i -> URLEncoder.encode(params[2 * i], StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(params[2 * i + 1], StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
    }
}
