/*
 * Checks that the page named by the request payload can be auto-translated. It resolves one
 * payload path, looks up the machine translation cloud config that applies to that page, and
 * passes it to two injected validators in turn. A missing config, or a DalverixException from
 * either validator, becomes a 400 response carrying a message. If both checks pass, this method
 * writes nothing to the response.
 */
package com.dalverix.aem.connector.automation.ui.validator.autoexecute;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.automation.ui.validator.provider.TranslationProviderValidator;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

// Ranked above IsAutoExecuteValidatorServlet, which is registered on the same path, so this fuller check answers.
@Component(service = { Servlet.class }, property = { "sling.servlet.paths=/services/dalverix/auto/execute/validator", "service.ranking:Integer=1" })
public class TranslationIntegrationValidationServlet extends DalverixBaseServlet {

    // Reports a failed auto-execute check on the config by throwing DalverixException.
    @Reference
    private IsAutoExecuteValidator isAutoExecuteValidator;

    // Reports a failed provider check by throwing DalverixException; it gets the page path as well
    // as the config.
    @Reference
    private TranslationProviderValidator translationProviderValidator;

    @Override
    protected void doGetInternal(@Nonnull final SlingHttpServletRequest request,
                                 @Nonnull final SlingHttpServletResponse response,
                                 @Nonnull final ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            // The validation result depends on this one path, because the cloud config is looked
            // up from it.
            final String path = resolveFirstPayloadPath(request, servletUtils.getPayloadPath(request));
            final MachineTranslationCloudConfig machineTranslationCloudConfig =
                    servletUtils.getCloudConfigByPagePath(resourceResolver, path, MachineTranslationCloudConfig.class);
            // Returning here means neither validator ever receives a null config.
            if (machineTranslationCloudConfig == null) {
                servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST,
                        "Could not found machine translation cloud config for this page");
                return;
            }
            // The auto-execute check runs first. A DalverixException here skips the provider
            // check, so only one error message is returned.
            isAutoExecuteValidator.validate(machineTranslationCloudConfig);
            translationProviderValidator.validate(path, machineTranslationCloudConfig);

        } catch (DalverixException e) {
            // Both validators fail with the same 400 status, so the client can tell them apart
            // only by the exception message.
            servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }
}
