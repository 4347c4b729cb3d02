/*
 * Turns a path string, possibly with a query, into a ResourceRenderRequest for in-process
 * rendering. create, setMethod and setPath collect the values, and build parses them. The URI path
 * goes through HttpResourceLoader.decodeUrl, and the query becomes a map from each name to its
 * values.
 */
package com.dalverix.aem.connector.context.impl.resources.render;

import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;
import com.dalverix.aem.connector.context.impl.resources.http.HttpResourceLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ResourceRenderRequestBuilder {
    private String method;

    private String url;

    private ResourceRenderRequestBuilder() {
    }

    public static ResourceRenderRequestBuilder create() {
        return new ResourceRenderRequestBuilder();
    }

    public ResourceRenderRequestBuilder setMethod(final String method) {
        this.method = method;
        return this;
    }

    public ResourceRenderRequestBuilder setPath(final String url) {
        this.url = url;
        return this;
    }

    /**
     * setPath must be called first: new URI(null) throws NullPointerException, and a malformed
     * string throws URISyntaxException.
     */
    public ResourceRenderRequest build() throws URISyntaxException, ResourceLoadingException {
        final URI uri = new URI(url);
        final String path = uri.getPath();
        final List<NameValuePair> paramPairs = URLEncodedUtils.parse(uri, "UTF-8");
        final Map<String, String[]> params = getParams(paramPairs);
        final String decodedUrl = HttpResourceLoader.decodeUrl(path);
        final ResourceRenderRequest request = new ResourceRenderRequest(method, decodedUrl, params);

        return request;
    }

    /**
     * Groups repeated names in order of appearance, e.g. "?a=1&b=2&a=3" gives a -> ["1", "3"] and
     * b -> ["2"]; each duplicate copies the array into one a single element longer.
     */
    private Map<String, String[]> getParams(final List<NameValuePair> paramPairs) {
        final Map<String, String[]> params = new HashMap<>();
        for (final NameValuePair pair : paramPairs) {
            if (params.containsKey(pair.getName())) {
                final List<String> list = new ArrayList<>(Arrays.asList(params.get(pair.getName())));
                list.add(pair.getValue());
                params.put(pair.getName(), list.toArray(new String[0]));
            } else {
                params.put(pair.getName(), new String[] { pair.getValue() });
            }
        }

        return params;
    }
}
