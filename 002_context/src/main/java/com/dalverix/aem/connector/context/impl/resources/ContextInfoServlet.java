/*
 * Answers GET requests by turning a fileUri into JSON context information. The mandatory fileUri
 * and an optional preview flag go to the injected FileUriResolver, and the path it returns must
 * begin with the content root. A per-request ResourceLoadingHandlerImpl then derives the base
 * path, and writeJson serializes it together with the fileUri through a shared Gson instance.
 * Failures inside that resolution step are logged and turned into a 400 response by ServletUtils.
 * The three injected services are set and cleared through the bind and unbind methods at the end.
 */
package com.dalverix.aem.connector.context.impl.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.context.impl.connection.ResourceLoadingHandler;
import com.dalverix.aem.connector.context.impl.connection.ResourceLoadingHandlerImpl;
import com.dalverix.aem.connector.core.FileUriResolver;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound to a fixed path, so the servlet answers at /services/dalverix/context/info whatever
 * resource type is requested.
 */
@SlingServlet(
        paths = {
                "/services/dalverix/context/info"
        }
)
public class ContextInfoServlet extends SlingAllMethodsServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextInfoServlet.class);
    private static final Gson GSON = new GsonBuilder().create();

    public static final String FILE_URI_PARAM_NAME = "fileUri";
    public static final String FROM_SOURCE_PARAM_NAME = "takePreviewFromSource";

    public static final String CONTENT_ROOT_FOLDER = "/content";

    @Reference
    private FileUriResolver fileUriResolver;
    @Reference
    private ResourceLoader resourcesFacade;
    @Reference
    private ServletUtils servletUtils;

    @Override
    public void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws IOException {
        // An absent or empty fileUri throws IllegalArgumentException here, before the try block,
        // so it leaves doGet instead of reaching the error-details response below.
        final String fileUri = getMandatoryParameter(request,
                FILE_URI_PARAM_NAME,
                "Missed mandatory parameter \"" + FILE_URI_PARAM_NAME + "\".");
        // When the parameter is present, only a case-insensitive "true" selects source, so "TRUE"
        // gives true while "yes" or an empty value gives false; when it is absent, the
        // ResourceLoader default decides.
        boolean fromSource = request.getParameter(FROM_SOURCE_PARAM_NAME) != null ?
                StringUtils.equalsIgnoreCase(request.getParameter(FROM_SOURCE_PARAM_NAME), "true") :
                resourcesFacade.takePreviewFromSource();

        try {
            final String path = fileUriResolver.getPathByFileUri(fileUri, fromSource);
            // A null path also fails this check, because the prefix test returns false for null.
            if (!isContentPath(path)) {
                throw new DalverixException("Context path=\"" + path + "\" doesn't seem proper for fileUri=\"" + fileUri + "\"");
            }

            // The handler is built for each request from the currently bound services, so it uses
            // any service rebound since the previous request.
            final ResourceLoadingHandler loadingHandler = new ResourceLoadingHandlerImpl(resourcesFacade, fileUriResolver);
            final String basePath = loadingHandler.buildTailedPath(path);

            writeJson(response, new ContextInfo(fileUri, basePath));
        } catch (Exception e) {
            final String errorMessage = "Failed to load resource for fileUri=\"" + fileUri + "\".";
            LOGGER.error(errorMessage, fileUri, e);
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, errorMessage + " " + e.getMessage());
        }
    }

    private static String getMandatoryParameter(@Nonnull SlingHttpServletRequest request, String name, String errorMessage) {
        final String value = request.getParameter(name);
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(errorMessage);
        }
        return value;
    }

    private static boolean isContentPath(String path) {
        // The match is a case-insensitive prefix test, so "/CONTENT/site" and also "/contentx"
        // pass, while "/apps/site" fails.
        return StringUtils.startsWithIgnoreCase(path, CONTENT_ROOT_FOLDER);
    }

    /**
     * Helper class representing gathered Context Info.
     */
    static class ContextInfo {
        /**
         * Gson serializes these fields by name, so the JSON keys are "fileUri" and "relativePath";
         * relativePath carries the base path from buildTailedPath.
         */
        private String fileUri;
        private String relativePath;

        public ContextInfo(String fileUri, String relativePath) {
            this.fileUri = fileUri;
            this.relativePath = relativePath;
        }
    }

    /**
     * Writes the given data into json output string and puts this string into Servlet Response.
     * @param response Servlet Response.
     * @param data Gathered data.
     * @throws IOException
     */
    protected static void writeJson(@Nonnull SlingHttpServletResponse response, @Nonnull Object data) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        GSON.toJson(data, response.getWriter());
    }

    protected void bindFileUriResolver(FileUriResolver fileUriResolver) {
        this.fileUriResolver = fileUriResolver;
    }
    // Clearing only when the same instance is passed keeps a replacement that was bound before the
    // old service was unbound.
    protected void unbindFileUriResolver(FileUriResolver fileUriResolver) {
        if (this.fileUriResolver == fileUriResolver) {
            this.fileUriResolver = null;
        }
    }

    protected void bindResourcesFacade(ResourceLoader resourcesFacade) {
        this.resourcesFacade = resourcesFacade;
    }
    protected void unbindResourcesFacade(ResourceLoader resourcesFacade) {
        if (this.resourcesFacade == resourcesFacade) {
            this.resourcesFacade = null;
        }
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }
    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

}
