/*
 * Implements the servlets' helpers that turn request parameters or paths into repository resources
 * and cloud configs, and that write JSON error bodies. A page path comes from the payload or path
 * parameter with a trailing .html removed and must resolve to an existing resource. The cloud
 * config is then looked up through CloudConfigLocator, either by an explicit configPath or as the
 * one applied on that resource.
 */
package com.dalverix.aem.connector.automation.ui;

import com.google.gson.Gson;
import com.dalverix.aem.connector.automation.CloudConfigLocator;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;

/**
 * Default implementation to provide some utility methods for the servlets
 */
@SuppressWarnings("ComponentNotRegistered")
@Service
@Component
public class ServletUtilsImpl implements ServletUtils {
    public static final String PAGE_PATH_PAYLOAD_PARAMETER = "payload";
    public static final String PAGE_PATH_SIMPLE_PARAMETER = "path";
    private static final String CONFIG_PATH_PARAMETER = "configPath";
    @Reference
    private CloudConfigLocator cloudConfigLocator;

    @Override
    public <T> T getCloudConfigByPagePath(SlingHttpServletRequest slingRequest, ResourceResolver resourceResolver,
            Class<T> cloudConfigClass) {
        // Only the presence of configPath is checked, so it wins over payload and path even when
        // its value is empty, and the locator then receives an empty string.
        if (slingRequest.getRequestParameterMap().containsKey(CONFIG_PATH_PARAMETER)) {
            // Config path given explicitly, so we use it directly
            String configPath = slingRequest.getParameter(CONFIG_PATH_PARAMETER);
            return cloudConfigLocator.getCloudConfig(configPath, cloudConfigClass);
        } else {
            // Throws IllegalArgumentException when neither payload nor path is sent, or when the
            // path does not resolve.
            Resource resource = getResourceByRequest(slingRequest, resourceResolver);
            return cloudConfigLocator.getCloudConfigAppliedOnResource(resource, cloudConfigClass);
        }
    }

    @Override
    public <T> T getCloudConfigByPagePath(ResourceResolver resourceResolver, String pagePath,
            Class<T> cloudConfigClass) {
        Resource resource = getResource(resourceResolver, pagePath);
        return cloudConfigLocator.getCloudConfigAppliedOnResource(resource, cloudConfigClass);
    }

    @Override
    public Resource getResourceByRequest(SlingHttpServletRequest slingRequest, ResourceResolver resourceResolver) {
        String pagePath = getPayloadPath(slingRequest);
        return getResource(resourceResolver, pagePath);
    }

    @Override
    public String getPayloadPath(SlingHttpServletRequest slingRequest) {
        String pagePath;
        // payload takes precedence when both parameters are sent. removeEnd strips one exact,
        // case-sensitive suffix: "/content/site/en.html" becomes "/content/site/en",
        // "/a.html.html" becomes "/a.html", and a trailing ".HTML" stays.
        if (slingRequest.getRequestParameterMap().containsKey(PAGE_PATH_PAYLOAD_PARAMETER)) {
            pagePath = StringUtils.removeEnd(slingRequest.getParameter(PAGE_PATH_PAYLOAD_PARAMETER), ".html");
        } else if (slingRequest.getRequestParameterMap().containsKey(PAGE_PATH_SIMPLE_PARAMETER)) {
            pagePath = StringUtils.removeEnd(slingRequest.getParameter(PAGE_PATH_SIMPLE_PARAMETER), ".html");
        } else {
            throw new IllegalArgumentException("Can't determine page path for loading cloud config");
        }
        return pagePath;
    }

    @Override
    public Resource getResource(ResourceResolver resourceResolver, String path) {
        // resolve applies the resolver's mappings and returns a NonExistingResource rather than
        // null for an unknown path, which is why existence is tested instead of null.
        Resource resource = resourceResolver.resolve(path);
        if (ResourceUtil.isNonExistingResource(resource)) {
            throw new IllegalArgumentException(String.format("Resource for path \"%s\" can not be found for path", path));
        }
        return resource;
    }

    @Override
    public void addErrorDetails(HttpServletResponse httpServletResponse, int httpCode, String message)
            throws IOException {
        // Produces a body shaped like {"error":{"details":["message"]}}; the status is set before
        // the body is written because it cannot change once the response is committed.
        Map<String, Object> error = new HashMap<String, Object>();
        error.put("details", new String[] { message });
        httpServletResponse.setStatus(httpCode);
        writeJsonResponse(httpServletResponse, Collections.singletonMap("error", error));
    }

    @Override
    public boolean isCloudConfigOverridden(final ResourceResolver resourceResolver, final String pagePath) {
        final Resource resource = getResource(resourceResolver, pagePath);
        return cloudConfigLocator.isCloudConfigOverridden(resource);
    }

    private void writeJsonResponse(HttpServletResponse httpServletResponse, Map<String, Object> responseObject)
            throws IOException {
        httpServletResponse.setCharacterEncoding("UTF-8");
        httpServletResponse.setContentType("application/json");
        // A new Gson with default settings per call, so output has the same form as the base
        // servlet's writeJson.
        new Gson().toJson(responseObject, httpServletResponse.getWriter());
    }

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    protected void unbindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        // Clears the locator only when the departing instance is the held one, so a replacement
        // bound first is kept.
        if (this.cloudConfigLocator == cloudConfigLocator) {
            this.cloudConfigLocator = null;
        }
    }
}
