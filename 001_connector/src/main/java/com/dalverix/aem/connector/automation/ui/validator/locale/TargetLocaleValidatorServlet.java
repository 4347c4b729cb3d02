/*
 * Reads the multi-valued targetLocaleCodes parameter, drops empty values and checks the remaining
 * codes against the Dalverix config of the first payload path. The page's Dalverix config is
 * looked up first. It is then passed with the optional projectUid parameter to the resolver, and
 * the resolver's result goes to the target locales validator. An absent parameter and any
 * DalverixException are each reported as a 400 with a message.
 */
package com.dalverix.aem.connector.automation.ui.validator.locale;

import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Validates the requested target locales against the Dalverix project behind the first payload
 * path. Writes nothing on success.
 */
@SlingServlet(paths = "/services/dalverix/target/locales/validator")
public class TargetLocaleValidatorServlet extends DalverixBaseServlet {
    @Reference
    private TargetLocalesValidator targetLocalesValidator;
    @Reference
    private ServletUtils servletUtils;
    @Reference
    private CloudConfigResolver cloudConfigResolver;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest slingHttpServletRequest, @Nonnull SlingHttpServletResponse slingHttpServletResponse, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        // Null means the parameter was not sent at all; a parameter sent only with empty values
        // passes this check and leaves an empty set.
        String[] targetLocaleCodesParam = slingHttpServletRequest.getParameterValues("targetLocaleCodes");
        if (targetLocaleCodesParam == null) {
            servletUtils.addErrorDetails(slingHttpServletResponse, SlingHttpServletResponse.SC_BAD_REQUEST, "Target locale codes are missing for checking parent page");
            return;
        }
        // The set removes duplicates and does not keep order: "de", "", "de", "fr" becomes {de,
        // fr}, with the empty value filtered out.
        Set<String> targetLocaleCodes = Arrays.stream(slingHttpServletRequest.getParameterValues("targetLocaleCodes")).filter(el -> !StringUtils.isEmpty(el)).collect(Collectors.toSet());
        try {
            String payload = servletUtils.getPayloadPath(slingHttpServletRequest);
            // Only the first ';'-separated path decides which config and project the codes are
            // checked against.
            payload = StringUtils.substringBefore(payload, ";");
            DalverixCloudConfig dalverixCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, payload, DalverixCloudConfig.class);
            // Without a Dalverix config for the path, nothing is validated and no error is
            // written.
            if (dalverixCloudConfig == null) {
                return;
            }
            // Read only here, after a config was found; it is null when the request omits it and
            // is passed to the resolver as is.
            String projectUid = slingHttpServletRequest.getParameter("projectUid");
            dalverixCloudConfig = cloudConfigResolver.getConfigByPath(dalverixCloudConfig, resourceResolver, payload, projectUid);
            // An empty code set still reaches the validator, which then checks no mappings but
            // still queries the project's locales.
            targetLocalesValidator.validate(dalverixCloudConfig, targetLocaleCodes);
        } catch (DalverixException e) {
            servletUtils.addErrorDetails(slingHttpServletResponse, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Injection hook for the target locales validator; the unbind below clears the field only if
     * it still holds the departing instance.
     */
    protected void bindTargetLocalesValidator(TargetLocalesValidator targetLocalesValidator) {
        this.targetLocalesValidator = targetLocalesValidator;
    }

    protected void unbindTargetLocalesValidator(TargetLocalesValidator targetLocalesValidator) {
        if (this.targetLocalesValidator == targetLocalesValidator) {
            this.targetLocalesValidator = null;
        }
    }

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

    @Override
    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    @Override
    protected void unbindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        if (this.cloudConfigResolver == cloudConfigResolver) {
            this.cloudConfigResolver = null;
        }
    }
}
