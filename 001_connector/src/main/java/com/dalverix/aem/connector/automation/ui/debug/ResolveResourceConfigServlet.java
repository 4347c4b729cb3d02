/*
 * Resolves the resource at the "path" parameter and writes, as plain text, the path of the
 * machine-translation cloud configuration applied to it. doGet uses the request's resolver. A path
 * that resolves to no resource, or a resource with no applied config, ends in a ServletException,
 * and an IOException while writing is wrapped in one. The config utility and resolver factory come
 * in through the bind and unbind methods.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.translation.core.TranslationCloudConfigUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

/**
 * Allows to determine a translation config that is applied over a given resource.
 */
@SlingServlet(paths = { "/services/dalverix/debug/resolveConfig" })
public class ResolveResourceConfigServlet extends SlingAllMethodsServlet {

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private TranslationCloudConfigUtil translationCloudConfigUtil;

    public void doGet(@Nonnull final SlingHttpServletRequest request,
                      @Nonnull final SlingHttpServletResponse response)
            throws ServletException {

        final ResourceResolver resourceResolver = request.getResourceResolver();
        // Read without a presence check; the value goes straight to resolve.
        final String path = request.getParameter("path");

        try {
            // Unlike getResource, resolve returns a non-existing-resource marker instead of null,
            // which is why the next check tests for that marker.
            final Resource resource = resourceResolver.resolve(path);

            if (ResourceUtil.isNonExistingResource(resource)) {
                // Thrown inside the try but not caught by it, because the catch takes only
                // IOException.
                throw new ServletException(String.format("Resource for path \"%s\" can not be found for path", path));
            }

            final String configPath = translationCloudConfigUtil.getCloudConfigPathAppliedOnResource(resource,
                    MachineTranslationCloudConfig.class);

            if (configPath == null) {
                throw new ServletException("Cloud config path for resource \"" + path + "\" not found");
            }


            // Reached only when a config path was found; the response body is that path alone,
            // with no trailing newline.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            final PrintWriter writer = response.getWriter();
            writer.write(configPath);
        } catch (final IOException e) {
            throw new ServletException("Couldn't write config path out", e);
        }
    }

    // Called by the component runtime; each unbind clears its field only when the outgoing
    // instance is the one held, so a late unbind of a replaced service keeps its successor.
    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindTranslationCloudConfigUtil(final TranslationCloudConfigUtil translationCloudConfigUtil) {
        this.translationCloudConfigUtil = translationCloudConfigUtil;
    }

    protected void unbindTranslationCloudConfigUtil(final TranslationCloudConfigUtil translationCloudConfigUtil) {
        if (this.translationCloudConfigUtil == translationCloudConfigUtil) {
            this.translationCloudConfigUtil = null;
        }
    }
}
