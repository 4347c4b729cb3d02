/*
 * Serves GET requests that check whether the machine translation cloud config behind a page may be
 * used. It takes the request's payload path, keeps only its first ';'-separated entry and looks up
 * the config for that path. It then runs the feature validator and, if that passes, the
 * translation provider validator on the same path and config. A missing config, or a
 * DalverixException from either validator, becomes a 400 response carrying the message; when both
 * pass, this method writes nothing. The three collaborators are injected through the bind and
 * unbind methods below.
 */
package com.dalverix.aem.connector.automation.ui.validator.features;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.automation.ui.validator.provider.TranslationProviderValidator;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = "/services/dalverix/config/features/validator")
public class CloudConfigFeatureValidatorServlet extends DalverixBaseServlet {
    @Reference
    private CloudConfigFeatureValidator cloudConfigFeatureValidator;
    @Reference
    private TranslationProviderValidator translationProviderValidator;
    @Reference
    private ServletUtils servletUtils;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest slingHttpServletRequest, @Nonnull SlingHttpServletResponse slingHttpServletResponse, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            String payload = servletUtils.getPayloadPath(slingHttpServletRequest);
            // Example: "/content/site/en/a;/content/site/en/b" becomes "/content/site/en/a", so
            // later paths are never validated.
            payload = StringUtils.substringBefore(payload, ";");
            MachineTranslationCloudConfig machineTranslationCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, payload, MachineTranslationCloudConfig.class);
            // A missing config gets its own 400, and returning here keeps both validators from
            // receiving a null config.
            if (machineTranslationCloudConfig == null) {
                servletUtils.addErrorDetails(slingHttpServletResponse, SlingHttpServletResponse.SC_BAD_REQUEST, "Could not found machine translation cloud config for this page");
                return;
            }
            cloudConfigFeatureValidator.validate(machineTranslationCloudConfig);
            // Reached only when the feature check did not throw, so a response carries at most one
            // error message.
            translationProviderValidator.validate(payload, machineTranslationCloudConfig);
        } catch (DalverixException e) {
            servletUtils.addErrorDetails(slingHttpServletResponse, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Called by the component runtime to inject the service referenced by the field above.
     */
    protected void bindCloudConfigFeatureValidator(CloudConfigFeatureValidator cloudConfigFeatureValidator) {
        this.cloudConfigFeatureValidator = cloudConfigFeatureValidator;
    }

    /**
     * Clears the field only when the departing service is the one held, so unbinding an instance
     * that was already replaced leaves the current one in place.
     */
    protected void unbindCloudConfigFeatureValidator(CloudConfigFeatureValidator cloudConfigFeatureValidator) {
        if (this.cloudConfigFeatureValidator == cloudConfigFeatureValidator) {
            this.cloudConfigFeatureValidator = null;
        }
    }

    protected void bindTranslationProviderValidator(TranslationProviderValidator translationProviderValidator) {
        this.translationProviderValidator = translationProviderValidator;
    }

    protected void unbindTranslationProviderValidator(TranslationProviderValidator translationProviderValidator) {
        if (this.translationProviderValidator == translationProviderValidator) {
            this.translationProviderValidator = null;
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
}
