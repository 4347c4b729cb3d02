/*
 * Runs a local HTTP server that turns each exchange into a mock Sling request and response. The
 * request is served under a resolver opened from the configured user and password, and the mock
 * response's status, headers and body are then copied back onto the exchange. service builds the
 * request (method, headers, query and form parameters, body, and path info split from the
 * resolution path); servletFor picks a servlet from the OSGi service registry, and chain wraps
 * that servlet in the matching filters. start must run before stop or any request, since both use
 * the server it creates.
 */
package com.dalverix.aem.example;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.rendercondition.RenderCondition;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.converter.Converters;

/**
 * Serves the host over HTTP: a request runs, as the logged-in author, through the registered Filters to the servlet
 * registered for its path (sling.servlet.paths) or for the resource type, selectors, extension and method of the
 * resource at its path. A DataSource or RenderCondition a servlet leaves in the request is written as JSON.
 */
final class HttpHost {

    /**
     * Service registry used on every request to look up Servlet and Filter references, and also
     * given to each mock request as its bundle context.
     */
    private final BundleContext bc;
    private final ResourceResolverFactory factory;
    /**
     * Credentials of the author that every request runs as; a fresh resolver is opened with them
     * for each exchange and closed when the exchange ends.
     */
    private final String user;
    private final String password;
    /**
     * Set only by start; stop and service dereference it, so start must have run first.
     */
    private HttpServer server;
    private ExecutorService executor;

    HttpHost(BundleContext bc, ResourceResolverFactory factory, String user, String password) {
        this.bc = bc;
        this.factory = factory;
        this.user = user;
        this.password = password;
    }

    /**
     * Binds to loopback only, with a backlog of 50, and serves every path through handle on eight
     * worker threads, so up to eight requests run at once, each with its own resolver. Returns the
     * port actually bound, which differs from the argument when that is 0.
     */
    int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        // Stops at once without waiting for exchanges in progress, then shuts the pool down so it
        // takes no new tasks.
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is read whole before the resolver opens, because service both parses form
        // parameters from it and sets it as the request content.
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Object> authInfo = new LinkedHashMap<>();
        authInfo.put(ResourceResolverFactory.USER, user);
        // The password goes into the authentication map as a char array, the type the factory's
        // PASSWORD key takes.
        authInfo.put(ResourceResolverFactory.PASSWORD, password.toCharArray());
        int status;
        byte[] out;
        String contentType;
        // The resolver closes only after status, output and content type have been copied into
        // locals, so the servlet and filters run while it is still open.
        try (ResourceResolver resolver = factory.getResourceResolver(authInfo)) {
            MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            service(exchange, body, resolver, response);
            status = response.getStatus();
            out = response.getOutput();
            contentType = response.getContentType();
            if (out.length == 0 && response.getStatusMessage() != null) { // sendError's message, as Sling's error page shows it
                out = response.getStatusMessage().getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain;charset=utf-8";
            }
            // Header values are copied into new lists, so the exchange holds its own collections
            // rather than the mock response's.
            for (String name : response.getHeaderNames()) {
                exchange.getResponseHeaders().put(name, new ArrayList<>(response.getHeaders(name)));
            }
        } catch (Exception e) {
            // Any failure, including one while opening the resolver, ends as 500 with the
            // exception's text as a plain-text body.
            status = 500;
            out = ("Request failed: " + e).getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain;charset=utf-8";
            e.printStackTrace();
        }
        // Content-Type is set only when the servlet or one of the fallbacks chose one; otherwise
        // the exchange sends none.
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // HttpServer reads 0 as a chunked body of any length and -1 as no body, so an empty output
        // is sent as -1 and any other output with its exact byte count.
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Fills the mock request from the exchange, resolves the resource and path info, runs the
     * chosen servlet through the filter chain, then writes any DataSource or RenderCondition left
     * behind as JSON onto the same response.
     */
    private void service(HttpExchange exchange, byte[] body, ResourceResolver resolver, MockSlingHttpServletResponse response)
            throws Exception {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, bc);
        request.setMethod(exchange.getRequestMethod());
        request.setServerName("127.0.0.1");
        request.setServerPort(server.getAddress().getPort());
        // The remote user is whoever the resolver authenticated as, not anything the client sent.
        request.setRemoteUser(resolver.getUserID());
        if (uri.getRawQuery() != null) {
            request.setQueryString(uri.getRawQuery());
        }
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> request.addHeader(name, v)));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, List<String>> params = new LinkedHashMap<>();
        // Query parameters are parsed first and form parameters appended, so for a key present in
        // both, the query values come first in its array.
        parse(uri.getRawQuery(), params);
        // Only urlencoded bodies become parameters; any other body is available only as request
        // content.
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        Map<String, Object> parameterMap = new LinkedHashMap<>();
        // Each key maps to a String array, the shape setParameterMap takes.
        params.forEach((k, v) -> parameterMap.put(k, v.toArray(new String[0])));
        request.setParameterMap(parameterMap);
        if (type != null) {
            request.setContentType(type);
        }
        request.setContent(body);

        // the resource and the request path info (selectors, extension, suffix)
        Resource resource = resolver.resolve(path);
        MockRequestPathInfo info = (MockRequestPathInfo) request.getRequestPathInfo();
        // The part of the path beyond the resolved resource; for resource /content/a and path
        // /content/a.s1.s2.html/x it is .s1.s2.html/x, which gives the suffix /x, the selectors
        // s1.s2 and the extension html.
        String rest = resource.getResourceMetadata().getResolutionPathInfo();
        info.setResourcePath(resource.getPath());
        if (rest != null && !rest.isEmpty()) {
            // The search starts at 1 so that the leading character is never taken as the suffix
            // start; everything before the first later slash is the dotted selector and extension
            // part.
            int slash = rest.indexOf('/', 1);
            String dotted = slash < 0 ? rest : rest.substring(0, slash);
            if (slash >= 0) {
                info.setSuffix(rest.substring(slash));
            }
            // A last dot at 0 means there are no selectors, as in .html, so only the extension
            // html is set; the extension is always what follows the last dot.
            int last = dotted.lastIndexOf('.');
            if (last > 0) {
                info.setSelectorString(dotted.substring(1, last));
            }
            info.setExtension(dotted.substring(last + 1));
        }
        request.setResource(resource);

        // No matching servlet gives 404.
        Servlet servlet = servletFor(path, resource, request);
        if (servlet == null) {
            // sendError only records the status and message on the mock response; handle turns the
            // message into the body because the output stays empty.
            response.sendError(404, "No servlet for " + path);
            return;
        }
        // The chain is built fresh for every request, because its iterator is used up as each
        // filter passes the request on.
        chain(path, servlet).doFilter(request, response);

        // Results are read from request attributes named after the interfaces; when both are set,
        // the DataSource is the one written.
        Object ds = request.getAttribute(DataSource.class.getName());
        Object rc = request.getAttribute(RenderCondition.class.getName());
        if (ds instanceof DataSource || rc instanceof RenderCondition) {
            Object json;
            if (ds instanceof DataSource) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (Iterator<Resource> it = ((DataSource) ds).iterator(); it.hasNext();) {
                    // Each item becomes a copy of its resource's value map, giving one JSON object
                    // per resource in iteration order.
                    items.add(new LinkedHashMap<>(it.next().getValueMap()));
                }
                json = items;
            } else {
                json = Collections.singletonMap("check", ((RenderCondition) rc).check());
            }
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // serializeNulls keeps properties whose value is null in the output instead of
            // dropping them.
            response.getWriter().write(new GsonBuilder().serializeNulls().create().toJson(json));
            response.getWriter().flush();
        }
    }

    /** The servlet registered for the path, else the best one for the resource type chain of the resource. */
    private Servlet servletFor(String path, Resource resource, MockSlingHttpServletRequest request) throws Exception {
        // Every servlet reference, unfiltered; null when none is registered, which ends in the
        // 404.
        ServiceReference<?>[] refs = bc.getServiceReferences(Servlet.class.getName(), null);
        if (refs == null) {
            return null;
        }
        // Drops a trailing dot part from the last segment, so /bin/check.json becomes /bin/check
        // and a paths registration matches with or without an extension.
        String plain = path.replaceFirst("\\.[^/]*$", "");
        // Path registrations are checked before resource types, and the first matching reference
        // in registry order is taken without looking at ranking.
        for (ServiceReference<?> ref : refs) {
            for (String p : strings(ref, "sling.servlet.paths")) {
                if (p.equals(path) || p.equals(plain)) {
                    return (Servlet) bc.getService(ref);
                }
            }
        }
        List<String> types = new ArrayList<>();
        // A non-existing resource adds no types, so only the default servlet type can match it.
        if (!ResourceUtil.isNonExistingResource(resource)) {
            // Walks the supertype chain, most specific type first, and strips an /apps/ or /libs/
            // prefix so that absolute and relative registrations compare equal.
            for (String t = resource.getResourceType(); t != null; t = resource.getResourceResolver().getParentResourceType(t)) {
                types.add(t.replaceFirst("^/(apps|libs)/", ""));
            }
        }
        // The default type comes last, as the fallback.
        types.add("sling/servlet/default");
        String selectors = request.getRequestPathInfo().getSelectorString();
        String extension = request.getRequestPathInfo().getExtension();
        String method = request.getMethod();
        // Types are tried in order, and the first type with any matching servlet decides, even if
        // a later type has a better-scored one.
        for (String t : types) {
            ServiceReference<?> best = null;
            int bestScore = -1;
            for (ServiceReference<?> ref : refs) {
                boolean typed = strings(ref, "sling.servlet.resourceTypes").stream().anyMatch(r -> r.replaceFirst("^/(apps|libs)/", "").equals(t));
                List<String> sels = strings(ref, "sling.servlet.selectors");
                List<String> exts = strings(ref, "sling.servlet.extensions");
                List<String> methods = strings(ref, "sling.servlet.methods");
                // A selector registration matches the whole selector string or its leading
                // selectors: a registered a matches a and a.b, but not b.a. With no selectors in
                // the request, only a servlet without selector registrations matches.
                boolean selOk = sels.isEmpty() || (selectors != null && sels.stream().anyMatch(s -> selectors.equals(s) || selectors.startsWith(s + ".")));
                boolean extOk = exts.isEmpty() || exts.contains(extension);
                // Without a methods property only GET and HEAD match; a * in the property matches
                // any method.
                boolean methodOk = methods.isEmpty() ? "GET".equals(method) || "HEAD".equals(method) : methods.contains(method) || methods.contains("*");
                // Selectors weigh 4, extensions 2 and methods 1, so a selector constraint alone
                // outranks extension plus method (4 > 3); a servlet with selectors and an
                // extension scores 6.
                int score = (sels.isEmpty() ? 0 : 4) + (exts.isEmpty() ? 0 : 2) + (methods.isEmpty() ? 0 : 1);
                // The comparison is strictly greater, so among equal scores the earliest reference
                // in registry order stays chosen.
                if (typed && selOk && extOk && methodOk && score > bestScore) {
                    best = ref;
                    bestScore = score;
                }
            }
            if (best != null) {
                return (Servlet) bc.getService(best);
            }
        }
        return null;
    }

    /** The registered Filters (highest service.ranking first, matching sling.filter.pattern), ending in the servlet. */
    private FilterChain chain(String path, Servlet servlet) throws Exception {
        ServiceReference<?>[] refs = bc.getServiceReferences(Filter.class.getName(), null);
        // A null lookup means there are no filters, and the chain goes straight to the servlet.
        List<ServiceReference<?>> filters = new ArrayList<>(refs == null ? List.of() : Arrays.asList(refs));
        // A filter stays only if the whole path matches every pattern it declares; a filter with
        // no patterns always stays.
        filters.removeIf(ref -> strings(ref, "sling.filter.pattern").stream().anyMatch(p -> !Pattern.matches(p, path)));
        // Sorted by ranking in descending order, so the highest-ranked filter runs first.
        filters.sort(Comparator.comparingInt((ServiceReference<?> ref) -> ranking(ref)).reversed());
        // The iterator is state shared by every call on the chain: each doFilter advances it, so
        // the chain can be walked only once.
        Iterator<ServiceReference<?>> it = filters.iterator();
        return new FilterChain() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse res) throws IOException, javax.servlet.ServletException {
                if (it.hasNext()) {
                    ((Filter) bc.getService(it.next())).doFilter(req, res, this);
                } else {
                    servlet.service(req, res);
                }
            }
        };
    }

    /**
     * Only an Integer value counts; a missing ranking or one of any other type counts as 0.
     */
    private static int ranking(ServiceReference<?> ref) {
        Object r = ref.getProperty("service.ranking");
        return r instanceof Integer ? (Integer) r : 0;
    }

    /**
     * Reads a service property as a string list through the OSGi standard converter, so a single
     * String, an array or a collection all come back as a list; a missing property gives an empty
     * list.
     */
    private static List<String> strings(ServiceReference<?> ref, String key) {
        Object v = ref.getProperty(key);
        return v == null ? List.of() : Converters.standardConverter().convert(v).to(new org.osgi.util.converter.TypeReference<List<String>>() {
        });
    }

    /**
     * Splits on &, decodes each key and value as UTF-8 with URLDecoder (so + becomes a space), and
     * appends each value to its key's list, keeping duplicates and order. A pair without = gets an
     * empty value: a&b=1&b=2 gives a with one empty value and b with 1 then 2.
     */
    private static void parse(String query, Map<String, List<String>> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }
}
