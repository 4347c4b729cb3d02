/*
 * Lists the paths of assets related to the one at the required "path" parameter and writes them as
 * a JSON array. Each request creates a new RelatedAssetsManager from the injected factory, using
 * that path and the caller's resolver, and then queries it with the same path.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.dalverix.aem.connector.automation.impl.related.RelatedAssetsFactory;
import com.dalverix.aem.connector.automation.impl.related.RelatedAssetsManager;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = { "/services/dalverix/debug/related-assets" })
public class RelatedAssetsServlet extends DalverixBaseServlet {

    @Reference
    private RelatedAssetsFactory relatedAssetsFactory;

    @Override
    protected void doGetInternal(@Nonnull final SlingHttpServletRequest request,
                                 @Nonnull final SlingHttpServletResponse response,
                                 @Nonnull final ResourceResolver resourceResolver)
            throws ServletException, IOException {

        final String path = getMandatoryParameter(request, "path", "Mandatory \"path\" parameter is missing");

        try {
            // The path is used twice: once to create the manager, and once as the item whose
            // related assets are returned.
            final RelatedAssetsManager relatedAssetsManager = relatedAssetsFactory.createManager(path, resourceResolver);
            final List<String> relatedAssetPaths = relatedAssetsManager.getRelatedAssets(path);
            writeJson(response, relatedAssetPaths);
        } catch (final DalverixException e) {
            // Only DalverixException becomes 400; any other exception propagates out of this
            // method.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // Called by the component runtime as the factory service comes and goes. Unbind clears the
    // field only when the outgoing instance is the one held, so a replaced factory's late unbind
    // leaves the new one in place.
    protected void bindRelatedAssetsFactory(final RelatedAssetsFactory relatedAssetsFactory) {
        this.relatedAssetsFactory = relatedAssetsFactory;
    }

    protected void unbindRelatedAssetsFactory(final RelatedAssetsFactory relatedAssetsFactory) {
        if (this.relatedAssetsFactory == relatedAssetsFactory) {
            this.relatedAssetsFactory = null;
        }
    }

}
