/*
 * Handles GET requests that, only for deep submissions, check that the sub-pages of each payload
 * path share that page's cloud configuration. The payload is split on ";" and each path goes to
 * the injected validator in turn. The first failure writes a 400 with the validator's message and
 * stops the loop.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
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
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(
        paths = "/services/dalverix/cloud/config/childpage/validator"
)
public class CloudConfigChildPageValidatorServlet extends DalverixBaseServlet {

    @Reference
    private CloudConfigChildPageValidator cloudConfigChildPageValidator;

    @Reference
    private ServletUtils servletUtils;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        String payloadPath = servletUtils.getPayloadPath(request);
        // Any value other than a case-insensitive "true", including a missing parameter, counts as
        // not deep, and no check is made.
        boolean isDeep = Boolean.parseBoolean(request.getParameter("isDeep"));
        if (!isDeep) {
            return;
        }
        // Empty tokens are dropped, so "a;;b" checks only "a" and "b".
        String[] paths = StringUtils.split(payloadPath, ";");
        for (String path : paths) {
            try {
                cloudConfigChildPageValidator.validate(resourceResolver, path);
            } catch (DalverixException e) {
                // Only the first failing path's message is reported; later paths are not checked.
                servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;
            }
        }
    }

    protected void bindCloudConfigChildPageValidator(CloudConfigChildPageValidator cloudConfigChildPageValidator) {
        this.cloudConfigChildPageValidator = cloudConfigChildPageValidator;
    }

    protected void unbindCloudConfigChildPageValidator(CloudConfigChildPageValidator validator) {
        if (this.cloudConfigChildPageValidator == validator) {
            this.cloudConfigChildPageValidator = null;
        }
    }

    /**
     * Overrides the base servlet's binder and stores the service in this class's own field, which
     * is the one used above.
     */
    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @Override
    protected void unbindServletUtils(ServletUtils utils) {
        if (this.servletUtils == utils) {
            this.servletUtils = null;
        }
    }
}
