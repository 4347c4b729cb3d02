/*
 * Serves GET requests at /services/dalverix/config/info through doGetInternal. It takes the
 * mandatory "path" parameter, drops everything from the first semicolon, resolves the rest to a
 * resource, and writes the ConfigInfo that ConfigInfoProvider builds for that resource. An
 * IllegalArgumentException raised anywhere in the try block becomes a 400 response carrying its
 * message. A DalverixException is logged and rethrown as ServletException.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.automation.impl.ConfigInfo;
import com.dalverix.aem.connector.automation.impl.ConfigInfoProvider;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/services/dalverix/config/info")
public class ConfigInfoServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigInfoServlet.class);

    @Reference
    private ConfigInfoProvider configInfoProvider;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            String path = getMandatoryParameter(request, "path", "Mandatory path parameter is missing");

            // Example: "/content/site/en;x=1" becomes "/content/site/en"; a path with no semicolon
            // is kept whole.
            path = StringUtils.substringBefore(path, ";");

            // The resolved resource is what ConfigInfoProvider uses to find the cloud
            // configuration applied to it.
            Resource resource = resourceResolver.resolve(path);

            ConfigInfo configInfo = configInfoProvider.getConfigInfo(resource);

            writeJson(response, configInfo);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (DalverixException e) {
            LOGGER.error("Failed to load config info:", e);
            throw new ServletException(e);
        }
    }

    protected void bindConfigInfoProvider(ConfigInfoProvider configInfoProvider) {
        this.configInfoProvider = configInfoProvider;
    }

    protected void unbindConfigInfoProvider(ConfigInfoProvider provider) {
        // As in the provider, only the held instance is cleared, so a newer binding is not lost.
        if (this.configInfoProvider == provider) {
            this.configInfoProvider = null;
        }
    }
}
