/*
 * Builds a request from a method, a path and a parameter map alone, with fixed answers for
 * everything else: scheme http, host localhost, port 80, protocol HTTP/1.1, dispatcher type
 * REQUEST, the JVM default locale, and empty context and servlet paths. Attributes live in a map
 * owned by each instance, which request processing can set and read, while parameters are
 * read-only. Methods not overridden fall through the wrapper to a proxy that returns default
 * values.
 */
package com.dalverix.aem.connector.context.impl.resources.render;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * In-process request handed to the SlingRequestProcessor: no body, no headers, no session, no
 * user (the resolver given to the processor decides access). It carries the method, the decoded
 * path as request URI and path info, the query parameters and the request attributes.
 */
public class ResourceRenderRequest extends HttpServletRequestWrapper {
    private static final String SCHEME = "http";
    private static final String SERVER_NAME = "localhost";
    private static final int SERVER_PORT = 80;

    private final String method;
    private final String path;
    private final Map<String, String[]> params;
    /**
     * Owned by this instance only; attributes are never shared between requests.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Null until setCharacterEncoding is called, meaning no encoding has been declared.
     */
    private String characterEncoding;

    public ResourceRenderRequest(final String method, final String path, final Map<String, String[]> params) {
        // HttpServletRequestWrapper rejects a null request, so a proxy that returns default values
        // is wrapped instead.
        super(detached(HttpServletRequest.class));
        this.method = method;
        this.path = path;
        // An unmodifiable view, not a copy: later changes to the caller's map show through, and a
        // null map fails here with NullPointerException.
        this.params = Collections.unmodifiableMap(params);
    }

    /**
     * A stand-alone instance of a servlet interface for the wrappers to delegate to: every method
     * not overridden answers null, false or 0 and does nothing.
     */
    static <T> T detached(final Class<T> type) {
        // For a primitive return type, a one-element array of that type is created and its default
        // element is read, so int gives 0 and boolean gives false; void counts as primitive but no
        // void array can exist, so it is excluded and, like reference types, gets null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) ->
                m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null));
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getPathInfo() {
        return path;
    }

    @Override
    public String getRequestURI() {
        return path;
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(SCHEME + "://" + SERVER_NAME + path);
    }

    @Override
    public String getContextPath() {
        // Empty context and servlet paths keep the request URI equal to context path plus servlet
        // path plus path info.
        return "";
    }

    @Override
    public String getServletPath() {
        return "";
    }

    @Override
    public String getParameter(final String name) {
        final String[] values = params.get(name);
        // Returns the first value, or null for a missing name or an empty array.
        return values != null && values.length > 0 ? values[0] : null;
    }

    @Override
    public String[] getParameterValues(final String name) {
        // Returns the stored array itself, or null for a missing name.
        return params.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return params;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    @Override
    public Object getAttribute(final String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(final String name, final Object value) {
        // A null value removes the attribute, as the servlet API requires.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(final String name) {
        attributes.remove(name);
    }

    @Override
    public String getHeader(final String name) {
        return null;
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.emptyEnumeration();
    }

    @Override
    public long getDateHeader(final String name) {
        // -1 is the servlet API's answer for an absent header, and here every header is absent.
        return -1;
    }

    @Override
    public int getIntHeader(final String name) {
        return -1;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setCharacterEncoding(final String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    @Override
    public int getContentLength() {
        // -1 means the length is unknown; there is no body.
        return -1;
    }

    @Override
    public long getContentLengthLong() {
        return -1;
    }

    @Override
    public Locale getLocale() {
        // Uses the JVM default locale, since there is no Accept-Language header to read.
        return Locale.getDefault();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public String getServerName() {
        return SERVER_NAME;
    }

    @Override
    public int getServerPort() {
        return SERVER_PORT;
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public DispatcherType getDispatcherType() {
        return DispatcherType.REQUEST;
    }
}
