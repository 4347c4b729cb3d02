/*
 * Answers a GET with the translation method for a request's payload. A blank payload path is
 * rejected with 400. Otherwise the first payload entry is resolved, its machine-translation cloud
 * config is looked up, and the method chosen from that config's default workflow is written as
 * JSON under "translationMethod". Missing config and any exception also end in a 400 error
 * response.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

/**
 * Registered by path, so it answers on /services/dalverix/translation/method.
 */
@Component(
    service = {Servlet.class},
    property = {
        "sling.servlet.paths" + "=" + "/services/dalverix/translation/method"
    }
)
public class TranslationMethodServlet extends DalverixBaseServlet {

    public static final String NO_RESOURCE_ERROR_MESSAGE = "There is no resource";
    // The %s receives the resolved first path, not the raw payload, so a multi-path payload names
    // only its first entry.
    public static final String NO_CONFIG_ERROR_MESSAGE = "There is no Dalverix config associated with the resource %s";
    public static final String DAM_ROOT_FOLDER = "/content/dam";
    public static final String CONTENT_ROOT_FOLDER = "/content";

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest slingRequest, @Nonnull SlingHttpServletResponse slingResponse, @Nonnull ResourceResolver resourceResolver)
            throws ServletException, IOException {
        String resourcePath = servletUtils.getPayloadPath(slingRequest);
        if (StringUtils.isBlank(resourcePath)) {
            servletUtils.addErrorDetails(slingResponse, HttpServletResponse.SC_BAD_REQUEST, NO_RESOURCE_ERROR_MESSAGE);
            return;
        }

        // The payload may hold several paths; the translation method is taken from the first one.
        String translationMethodResourcePath = resolveFirstPayloadPath(slingRequest, resourcePath);
        try {
            MachineTranslationCloudConfig machineTranslationCloudConfig = servletUtils
                    .getCloudConfigByPagePath(resourceResolver, translationMethodResourcePath, MachineTranslationCloudConfig.class);
            if (machineTranslationCloudConfig == null) {
                servletUtils.addErrorDetails(slingResponse, HttpServletResponse.SC_BAD_REQUEST,
                        String.format(NO_CONFIG_ERROR_MESSAGE, translationMethodResourcePath));
                return;
            }

            // The method depends on the resolved path only for choosing between the asset and
            // sites workflows of the config.
            String translationMethod = getTranslationMethod(translationMethodResourcePath, machineTranslationCloudConfig);
            writeJson(slingResponse, Collections.singletonMap("translationMethod", translationMethod));
        } catch (Exception e) {
            // Everything from the config lookup through the JSON write lands here, so every
            // failure is reported as 400 with the exception's message.
            servletUtils.addErrorDetails(slingResponse, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }


    private String getTranslationMethod(final String translationMethodResourcePath, final MachineTranslationCloudConfig machineTranslationCloudConfig) {
        MachineTranslationCloudConfig.TranslationProviderWorkflow workflow = null;

        // The DAM check must come first because "/content/dam" also starts with "/content";
        // swapped, assets would get the sites workflow.
        if (StringUtils.startsWithIgnoreCase(translationMethodResourcePath, DAM_ROOT_FOLDER)) {
            workflow = machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForAssets();
        } else if (StringUtils.startsWithIgnoreCase(translationMethodResourcePath, CONTENT_ROOT_FOLDER)) {
            workflow = machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForSites();
        }

        // Any other value, including a null workflow for a path outside "/content" such as
        // "/conf/x", gives "HUMAN_TRANSLATION"; "/content/dam/a.jpg" with a machine asset workflow
        // gives "MACHINE_TRANSLATION".
        return workflow == MachineTranslationCloudConfig.TranslationProviderWorkflow.MACHINE_TRANSLATION
                ? "MACHINE_TRANSLATION"
                : "HUMAN_TRANSLATION";
    }
}
