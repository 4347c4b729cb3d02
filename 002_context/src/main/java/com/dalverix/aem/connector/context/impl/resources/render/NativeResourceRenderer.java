/*
 * Renders a repository path inside the running Sling instance, with no HTTP round trip, and
 * returns the body as a ResourceStream. renderResource sends requests through
 * SlingRequestProcessor and follows up to five 301–303 redirects. It then rejects any final status
 * other than 200. The content type falls back from the response to the file extension and then to
 * application/octet-stream. An empty body for a DAM image is replaced by the asset's original
 * bytes, and one service resource resolver is opened per call and closed before it returns.
 */
package com.dalverix.aem.connector.context.impl.resources.render;

import com.day.cq.dam.api.Asset;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;
import com.dalverix.aem.connector.context.impl.resources.ResourceStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.Consts;
import org.apache.jackrabbit.vault.util.MimeTypes;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.engine.SlingRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class NativeResourceRenderer implements ResourceRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(NativeResourceRenderer.class);

    /**
     * Both references are set and cleared by SCR through the bind and unbind methods at the end of
     * the class.
     */
    @Reference
    private SlingRequestProcessor slingRequestProcessor;
    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Override
    public ResourceStream renderResource(final String srcPath, final String serverUrl) throws ResourceLoadingException {
        ResourceResolver resourceResolver = null;
        try {
            // Service login with an empty authentication map; a LoginException is reported as an
            // access failure below, and the resolver is closed in the finally block.
            resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap());
            // This method doesn't follow redirects, so do some hacks in order to do it.
            String path = srcPath;
            // Holds the path that produced the final response, since path itself is overwritten
            // with the Location header after every request.
            String actualPath = srcPath;
            HttpServletResponse renderResponse;
            ByteArrayOutputStream renderStream;
            // Redirect budget, decremented only when a redirect qualifies: starting at 5, the
            // sixth qualifying redirect sees i == 0, so at most five are followed and six requests
            // made.
            int i = 5;
            do {
                HttpServletRequest renderRequest = ResourceRenderRequestBuilder.create()
                                                                               .setMethod("GET")
                                                                               .setPath(path)
                                                                               .build();
                // A new buffer per request, so only the last response's body remains after the
                // loop.
                renderStream = new ByteArrayOutputStream();
                renderResponse = new ResourceRenderResponse(renderStream);

                LOGGER.info("Native loading resource by path=\"{}\"", path);
                slingRequestProcessor.processRequest(renderRequest, renderResponse, resourceResolver);
                renderResponse.flushBuffer();
                final int status = renderResponse.getStatus();
                LOGGER.info("Got status=\"{}\" for path=\"{}\"", status, path);
                actualPath = path;
                // The Location value goes straight back to setPath, and the request builder keeps
                // only its path and query.
                path = renderResponse.getHeader("Location");
                // follow only 301, 302 and 303 redirects, at most a few times
                if (HttpServletResponse.SC_MOVED_PERMANENTLY <= status && status <= HttpServletResponse.SC_SEE_OTHER && StringUtils.isNotBlank(path) && i-- > 0) {
                    continue;
                }
                break;
            } while (true);

            // A redirect chain that exceeds the budget, or one with a blank Location, ends here
            // with a 3xx status and is rejected like any other non-200.
            final int status = renderResponse.getStatus();
            if (status != HttpServletResponse.SC_OK) {
                // The message carries all response headers and at most the first 500 characters of
                // the body, decoded with the response encoding or UTF-8.
                throw new ResourceRenderingException(String.format(
                        "Could not load resource url=\"%s\". HTTP code: %d. Response headers %s. Body:\n%s",
                        srcPath,
                        status,
                        getHeaders(renderResponse),
                        getContentFirstPart(
                                renderResponse,
                                new ByteArrayInputStream(renderStream.toByteArray()),
                                500)));
            }

            String contentType = renderResponse.getContentType();
            if (StringUtils.isBlank(contentType)) { // try to get MIME content type by file extension
                // Uses srcPath, not the redirect target: "/content/dam/x/logo.png?w=10" loses its
                // query, then its folders, leaving "logo.png" for the extension lookup.
                final String fileName = StringUtils.substringAfterLast(StringUtils.substringBefore(srcPath, "?"), "/");
                contentType = MimeTypes.getMimeType(fileName);
            }
            if (StringUtils.isBlank(contentType)) {
                contentType = "application/octet-stream";
            }
            String encoding = getEncoding(renderResponse.getCharacterEncoding());
            byte[] buffer = renderStream.toByteArray();
            // Only DAM paths, matched case-insensitively on the final path, with an image content
            // type get the repository fallback; any other empty body is returned as is.
            if (buffer.length == 0 && StringUtils.startsWithIgnoreCase(actualPath, "/content/dam") && StringUtils.startsWithIgnoreCase(contentType, "image")) {
                LOGGER.info("Sling request processor read zero content for path=\"{}\". Trying to read the asset from repo.", actualPath);
                buffer = loadDataFromRepo(actualPath, resourceResolver);
            }

            final InputStream stream = new ByteArrayInputStream(buffer);
            final ResourceStream resourceStream = new ResourceStream(stream, encoding, contentType);
            // serverUrl and the final path are joined with no separator added, so a serverUrl
            // ending in '/' yields a double slash before the path.
            resourceStream.setBaseUrl(serverUrl + actualPath);

            return resourceStream;
        } catch (final LoginException e) {
            // Raised only by getServiceResourceResolver above.
            throw new ResourceRenderingException(String.format("Failed to get an access to resource \"%s\"", srcPath), e);
        } catch (final ServletException | IOException e) {
            // These come from request processing, flushing, or reading the error body for the
            // message.
            throw new ResourceRenderingException(String.format("Failed to loadResource resource \"%s\"", srcPath), e);
        } catch (final URISyntaxException e) {
            // Raised by the request builder when a path, including a followed Location value, is
            // not a valid URI.
            throw new ResourceRenderingException(String.format("Resource path \"%s\" is invalid", srcPath), e);
        } finally {
            // Runs on every exit, including the rethrows above, because each call opens its own
            // resolver.
            if (resourceResolver != null) {
                resourceResolver.close();
            }
        }
    }

    /**
     * Reads the original rendition of the DAM asset at path. It returns an empty array instead of
     * throwing when the path does not resolve, is not an asset or cannot be read, leaving the
     * caller with an empty body.
     */
    private byte[] loadDataFromRepo(final String path, final ResourceResolver resourceResolver) {
        // The path is percent-decoded first, e.g. "my%20img.png" becomes "my img.png". A '+' stays
        // a '+'.
        final Resource resource = resourceResolver.resolve(decodeURL(path));
        if (ResourceUtil.isNonExistingResource(resource)) {
            return new byte[0];
        }

        final Asset asset = resource.adaptTo(Asset.class);
        if (asset == null) {
            return new byte[0];
        }

        // try-with-resources closes the original's stream once its whole content has been copied
        // into memory.
        try (InputStream originalStream = asset.getOriginal().getStream()) {
            return IOUtils.toByteArray(originalStream);
        } catch (final IOException e) {
            LOGGER.error("Couldn't read asset by path=\"{}\"", path, e);
            return new byte[0];
        }
    }

    /**
     * If decoding fails, the error is logged and the input is returned undecoded.
     */
    private static String decodeURL(final String url) {
        try {
            return URLDecoder.decode(StringUtils.replace(url, "+", "%2B"), StandardCharsets.UTF_8.toString());
        } catch (final UnsupportedEncodingException e) {
            LOGGER.error("Could not decode url : {}", url, e);
            return url;
        }
    }

    private static String getEncoding(final String encoding) {
        if (StringUtils.isBlank(encoding)) {
            return Consts.UTF_8.name();
        }
        return encoding;
    }

    /**
     * Returns the body cut to at most size characters; a shorter body is returned whole.
     */
    private static String getContentFirstPart(final HttpServletResponse response, final InputStream stream, final int size)
            throws IOException {
        final String responseBody = IOUtils.toString(stream, getEncoding(response.getCharacterEncoding()));
        return StringUtils.substring(responseBody, 0, size);
    }

    /**
     * Formats every header as name="N": value="V" joined by ", "; for a multi-valued header the
     * servlet getHeader call yields only the first value.
     */
    private static String getHeaders(final HttpServletResponse response) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (final String header : response.getHeaderNames()) {
            if (!first) {
                sb.append(", ");
            } else {
                first = false;
            }
            sb.append(String.format("name=\"%s\": value=\"%s\"", header, response.getHeader(header)));
        }
        return sb.toString();
    }

    protected void bindSlingRequestProcessor(final SlingRequestProcessor slingRequestProcessor) {
        this.slingRequestProcessor = slingRequestProcessor;
    }

    /**
     * Clears the field only when the departing service is the one currently held, so a replacement
     * bound before this call is kept.
     */
    protected void unbindSlingRequestProcessor(final SlingRequestProcessor processor) {
        if (slingRequestProcessor == processor) {
            slingRequestProcessor = null;
        }
    }

    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(final ResourceResolverFactory factory) {
        if (resourceResolverFactory == factory) {
            resourceResolverFactory = null;
        }
    }
}
