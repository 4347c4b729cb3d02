/*
 * Handles GET requests on one fixed Sling path. It takes the request's payload path and cuts it at
 * the first semicolon. It then looks up the machine-translation cloud config for that page and
 * passes the config to the injected validator. A missing config, or a DalverixException from any
 * step, ends as a 400 error written through ServletUtils. The bind and unbind methods set and
 * clear the two OSGi references.
 */
package com.dalverix.aem.connector.automation.ui.validator.autoexecute;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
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

@SuppressWarnings({"UnusedDeclaration", "OverriddenMethodCallDuringObjectConstruction"})
@SlingServlet(paths = {"/services/dalverix/auto/execute/validator"})
public class IsAutoExecuteValidatorServlet extends DalverixBaseServlet {

    @Reference
    private IsAutoExecuteValidator isAutoExecuteValidator;

    @Reference
    private ServletUtils servletUtils;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            String path = servletUtils.getPayloadPath(request);
            // remove ";" and everything after it
            path = StringUtils.substringBefore(path, ";");
            // The trimmed path selects the config, so "/content/site/en;a=b" is looked up as
            // "/content/site/en". A null result means no machine-translation config applies to
            // that page.
            MachineTranslationCloudConfig machineTranslationCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, MachineTranslationCloudConfig.class);
            if (machineTranslationCloudConfig == null) {
                servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, "Could not found machine translation cloud config for this page");
                // Returning here keeps a null config from reaching the validator.
                return;
            }
            // Any DalverixException from the steps above becomes a 400 carrying its message. When
            // nothing throws, this method writes no body or status.
            isAutoExecuteValidator.validate(machineTranslationCloudConfig);
        }
        catch (DalverixException e) {
            servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    protected void bindIsAutoExecuteValidator(IsAutoExecuteValidator isAutoExecuteValidator) {
        this.isAutoExecuteValidator = isAutoExecuteValidator;
    }

    protected void unbindIsAutoExecuteValidator(IsAutoExecuteValidator isAutoExecuteValidator) {
        // The instance is cleared only when it matches the one being unbound. Otherwise a late
        // unbind of a replaced service would wipe out its newly bound successor.
        if (this.isAutoExecuteValidator == isAutoExecuteValidator) {
            this.isAutoExecuteValidator = null;
        }
    }

    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @Override
    protected void unbindServletUtils(ServletUtils servletUtils) {
        // The same identity check as the validator's unbind, so a newer ServletUtils binding is
        // kept.
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }
}
