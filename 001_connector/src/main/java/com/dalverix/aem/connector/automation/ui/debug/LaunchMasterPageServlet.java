/*
 * Given a launch path and a source language, works out where the launch's source page would sit
 * under that language's root, and returns the intermediate paths as JSON. doGet fetches the Launch
 * through the LaunchManagerFactory and splits its source root into a language root and a relative
 * page path. It then swaps in the destination language root from TranslationUtils and checks
 * whether a resource exists at the result. Parameter errors become a 400 and repository errors
 * become a ServletException; services arrive through the bind and unbind methods.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.cq.launches.api.LaunchManagerFactory;
import com.google.gson.Gson;
import com.dalverix.aem.connector.automation.impl.TranslationUtils;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(paths = { "/services/dalverix/debug/launch-master-page" })
public class LaunchMasterPageServlet extends SlingAllMethodsServlet {

    @Reference
    private ResourceResolverFactory resourceResolverFactory;
    @Reference
    private LaunchManagerFactory launchesManagerFactory;

    @Override
    protected void doGet(@Nonnull final SlingHttpServletRequest request,
                         @Nonnull final SlingHttpServletResponse response)
            throws ServletException, IOException {

        // Every lookup uses the request's own resolver, so the results depend on what the caller
        // can read.
        final ResourceResolver resourceResolver = request.getResourceResolver();
        try {

            final String launchPath = getMandatoryParameter(request, "launchPath",
                    "Mandatory launchPath parameter is missing");
            final String masterLanguage = getMandatoryParameter(request, "sourceLanguage",
                    "Mandatory sourceLanguage parameter is missing");

            // Only IllegalArgumentException and RepositoryException are caught below; any other
            // exception from these lookups leaves doGet.
            final LaunchManager launchManager = launchesManagerFactory.getLaunchManager(resourceResolver);
            final Launch launch = launchManager.getLaunch(launchPath);

            final Resource launchSourceRootRes = launch.getSourceRootResource();

            final String launchSrcRootPath = launchSourceRootRes.getPath();
            final String launchLangRootPath = TranslationUtils.getLanguageRoot(launchSrcRootPath, resourceResolver);
            // Assumes the source root starts with the language root. Example: source root
            // "/content/site/en/products/a" with language root "/content/site/en" gives
            // "/products/a". Cutting at length + 1 drops the separating slash, and the leading '/'
            // is added back. When the source root is the language root itself, pagePath is "".
            final String pagePath = launchLangRootPath.equals(launchSrcRootPath) ? ""
                    : '/' + launchSrcRootPath.substring(launchLangRootPath.length() + 1);

            final String masterPageRootPath = TranslationUtils.getDestinationLanguageRoot(launchLangRootPath,
                    masterLanguage, resourceResolver);

            // With a destination root of "/content/site/de", the example above becomes
            // "/content/site/de/products/a".
            final String masterPagePath = masterPageRootPath + pagePath;
            // The launch path is joined directly to the language root, e.g. "/content/launches/x"
            // + "/content/site/en" gives "/content/launches/x/content/site/en".
            final String launchRootPath = launchPath + launchLangRootPath;

            final Resource masterPageResource = resourceResolver.getResource(masterPagePath);
            final InjectInfo info = new InjectInfo(launchSrcRootPath, launchLangRootPath, pagePath,
                    masterPageRootPath, masterPagePath, launchRootPath, masterPageResource != null);
            writeJson(response, info);
        } catch (final IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (RepositoryException e) {
            throw new ServletException(e);
        }
    }

    // Gson serializes this class through its fields, so each field name becomes a JSON key in the
    // response; renaming a field changes the output.
    class InjectInfo {
        String launchSrcRootPath;
        String launchLangRootPath;
        String pagePath;
        String masterPageRootPath;
        String masterPagePath;
        String launchRootPath;
        boolean masterPageExists;

        public InjectInfo(String launchSrcRootPath, String launchLangRootPath, String pagePath,
                          String masterPageRootPath, String masterPagePath, String launchRootPath, boolean masterPageExists) {
            this.launchSrcRootPath = launchSrcRootPath;
            this.launchLangRootPath = launchLangRootPath;
            this.pagePath = pagePath;
            this.masterPageRootPath = masterPageRootPath;
            this.masterPagePath = masterPagePath;
            this.launchRootPath = launchRootPath;
            this.masterPageExists = masterPageExists;
        }
    }

    // A missing or empty parameter throws IllegalArgumentException, which doGet turns into a 400
    // with the given message.
    private static String getMandatoryParameter(@Nonnull final SlingHttpServletRequest request,
                                                final String name, final String errorMessage) {
        final String val = request.getParameter(name);
        if (StringUtils.isEmpty(val)) {
            throw new IllegalArgumentException(errorMessage);
        }

        return val;
    }

    private static void writeJson(@Nonnull final SlingHttpServletResponse response, @Nonnull final Object data)
            throws IOException {
        // Encoding and content type are set before getWriter, because the writer's encoding is
        // fixed once the writer is obtained.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        final Gson gson = new Gson();
        gson.toJson(data, response.getWriter());
    }

    // The component runtime calls these methods as the referenced services come and go. Each
    // unbind clears its field only when the outgoing instance is the one held, so a late unbind of
    // a replaced service does not wipe out its successor.
    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindLaunchesManagerFactory(final LaunchManagerFactory launchesManagerFactory) {
        this.launchesManagerFactory = launchesManagerFactory;
    }

    protected void unbindLaunchesManagerFactory(final LaunchManagerFactory launchesManagerFactory) {
        if (this.launchesManagerFactory == launchesManagerFactory) {
            this.launchesManagerFactory = null;
        }
    }
}
