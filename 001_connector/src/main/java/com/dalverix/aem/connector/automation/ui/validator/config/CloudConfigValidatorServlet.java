/*
 * Serves GET requests that check whether all paths in a semicolon-separated payload share one
 * Dalverix cloud config. It can also check that this config has an entry for a given project.
 * Configs are compared by their repository path, ignoring case. Each problem is reported as error
 * details on the response through ServletUtils; when no problem is found the response is left
 * untouched.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = "/services/dalverix/cloud/config/validator")
public class CloudConfigValidatorServlet extends DalverixBaseServlet {

    public static final String NO_CONFIG_ERROR_MESSAGE = "There is no Dalverix config associated with the resource %s";

    public static final String DIFFERENT_CONFIGS_ERROR_MESSAGE = "Dalverix config associated with the resource \"%s\" is different than \"%s\"";

    public static final String NO_RESOURCE_ERROR_MESSAGE = "There is no resource";

    public static final String NO_CONFIG_FOR_PROJECT = "There is no configuration for project \"%s\", paths=\"%s\"";

    @Reference
    private ServletUtils servletUtils;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response,
            @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        String payloadPath = servletUtils.getPayloadPath(request);

        // A blank or missing payload is answered with 404 before any config lookup.
        if (StringUtils.isBlank(payloadPath)) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_NOT_FOUND, NO_RESOURCE_ERROR_MESSAGE);
            return;
        }

        DalverixCloudConfig firstCloudConfig = null;
        String firstPath = null;
        // StringUtils.split drops empty tokens, so "/a;;/b;" yields /a and /b. The loop stops at
        // the first path that has no config (404) or whose config differs from the first path's
        // (400).
        for (String path : StringUtils.split(payloadPath, ";")) {
            DalverixCloudConfig cloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, DalverixCloudConfig.class);
            if (cloudConfig == null) {
                servletUtils.addErrorDetails(response, HttpServletResponse.SC_NOT_FOUND, String.format(NO_CONFIG_ERROR_MESSAGE, path));
                break;
            } else if (firstCloudConfig == null) {
                firstCloudConfig = cloudConfig;
                firstPath = path;
            } else if (!StringUtils.equalsIgnoreCase(firstCloudConfig.getPath(), cloudConfig.getPath())) {
                servletUtils
                        .addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, String.format(DIFFERENT_CONFIGS_ERROR_MESSAGE, path, firstPath));
                break;
            }
        }

        String projectUid = request.getParameter("projectUid");
        // Runs whenever a first config was found, also after the loop stopped on an error. The
        // project counts as found only if getForProject returns a config whose project id equals
        // projectUid, ignoring case.
        if (StringUtils.isNotBlank(projectUid) && firstCloudConfig != null) {
            DalverixCloudConfig cloudConfig = firstCloudConfig.getForProject(projectUid);
            if (!StringUtils.equalsIgnoreCase(cloudConfig.getProjectId(), projectUid)) {
                servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, String.format(NO_CONFIG_FOR_PROJECT, projectUid, payloadPath));
            }
        }
    }

    /**
     * Overrides the base hook so that this class's own servletUtils field is the one that gets
     * set.
     */
    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @Override
    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }
}
