/*
 * Answers a GET on a fixed debug path with a JSON summary of the asset at the required "path"
 * parameter: its ID, MIME type, name, path and an image flag. The handler resolves the resource,
 * adapts it to an Asset and builds an AssetDTO. isImage then resolves the same path a second time
 * and checks the MIME type against a fixed list. Failures inside the lookup become a 400 response
 * that carries the exception message.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.day.cq.dam.api.Asset;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.automation.ui.debug.dto.AssetDTO;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = { "/services/dalverix/debug/get-asset" })
public class GetAssetServlet extends DalverixBaseServlet {

    @Override
    protected void doGetInternal(@Nonnull final SlingHttpServletRequest request,
                                 @Nonnull final SlingHttpServletResponse response,
                                 @Nonnull final ResourceResolver resourceResolver)
            throws ServletException, IOException {

        // Read before the try, so anything this call throws is not turned into a 400 by the catch
        // below.
        final String assetPath = getMandatoryParameter(request, "path", "Mandatory asset \"path\" parameter is missing");

        try {
            // If no resource exists here, or it does not adapt to an Asset, a following call
            // throws, and the catch answers 400 with that exception's message.
            final Resource assetResource = resourceResolver.getResource(assetPath);
            final Asset asset = assetResource.adaptTo(Asset.class);

            final AssetDTO dto = AssetDTO.builder()
                    .id(asset.getID())
                    .mimeType(asset.getMimeType())
                    .name(asset.getName())
                    .path(asset.getPath())
                    .isImage(isImage(resourceResolver, assetPath))
                    .build();

            writeJson(response, dto);
        } catch (final Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // Returns true only when the asset's MIME type equals a list entry exactly, case included:
    // "image/png" matches, but "IMAGE/PNG" and "image/webp" do not. A missing asset, a null MIME
    // type or any exception gives false.
    boolean isImage(@Nonnull final ResourceResolver resourceResolver, final String path) {
        final String[] visualImageTypes = new String[]{
                "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/tiff",
                "image/vnd.adobe.photoshop", "application/x-photoshop", "application/photoshop",
                "application/psd", "image/psd"};
        boolean condition = false;
        try {
            Resource contentRes = resourceResolver.getResource(path);
            Asset asset = contentRes.adaptTo(Asset.class);
            if (asset != null) {
                String mimeType = asset.getMimeType();
                if (mimeType != null) {
                    condition = Arrays.asList(visualImageTypes).contains(mimeType);
                }
            }
        } catch (Exception e) {
            condition = false;
        }
        return condition;
    }
}
