/*
 * Declares the helper operations the servlets share: finding cloud configs by page path, resolving
 * resources and payload paths, and writing error responses. The list servlet calls addErrorDetails
 * to answer bad requests with a status and message.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public interface ServletUtils {
    <T> T getCloudConfigByPagePath(SlingHttpServletRequest request, ResourceResolver resourceResolver, Class<T> type);

    <T> T getCloudConfigByPagePath(ResourceResolver resourceResolver, String pagePath, Class<T> type);

    boolean isCloudConfigOverridden(ResourceResolver resourceResolver, String pagePath);

    void addErrorDetails(HttpServletResponse response, int errorCode, String message) throws IOException;

    /**
     * May fail with DalverixException instead of returning a resource.
     */
    Resource getResourceByRequest(SlingHttpServletRequest request, ResourceResolver resourceResolver) throws DalverixException;

    /**
     * Unlike getResourceByRequest, this declares no checked exception.
     */
    Resource getResource(ResourceResolver resourceResolver, String path);

    String getPayloadPath(SlingHttpServletRequest request);
}
