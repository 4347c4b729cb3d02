/*
 * Serves GET requests that run CloudConfigMatchValidator over the payload content for a set of
 * target locales. The targetLocaleCodes values are cleaned into a lowercase set. The payload path
 * is expanded through getPayloadPaths with the asset language copy manager, and each resulting
 * path is validated with the optional projectUid. A validation failure becomes a 400 error detail
 * through ServletUtils; success writes nothing here.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = "/services/dalverix/config/match/validator")
public class CloudConfigMatchValidatorServlet extends DalverixBaseServlet {

    /**
     * A multi-valued request parameter: it has to be present, but its values may all be empty.
     */
    public static final String TARGET_LOCALE_CODES_PARAMETER_NAME = "targetLocaleCodes";

    @Reference
    private CloudConfigMatchValidator cloudConfigMatchValidator;

    @Reference
    private ServletUtils servletUtils;

    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response,
            @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        String[] targetLocaleCodesParam = request.getParameterValues(TARGET_LOCALE_CODES_PARAMETER_NAME);
        // Only an absent parameter is rejected. A parameter whose values are all empty yields an
        // empty set, and the validator then skips every language copy.
        if (targetLocaleCodesParam == null) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, "Target locale codes are missing for checking parent page");
            return;
        }
        // Empty values are dropped and the rest lowercased to match the validator's lowercase
        // comparison; for example, DE, de and an empty value give the set {de}.
        Set<String> targetLocaleCodes = Arrays.stream(targetLocaleCodesParam)
                .filter(el -> !StringUtils.isEmpty(el))
                .map(String::toLowerCase).collect(Collectors.toSet());
        String payloadPath = servletUtils.getPayloadPath(request);
        // A blank or absent projectUid makes the validator choose configs by source language
        // instead of by project.
        String projectUid = request.getParameter("projectUid");
        // The first DalverixException stops the loop, so later paths are not validated.
        try {
            List<String> payloadPaths = getPayloadPaths(payloadPath, assetLanguageCopyManager);
            for (String path : payloadPaths) {
                cloudConfigMatchValidator.validate(resourceResolver, path, targetLocaleCodes, projectUid);
            }
        } catch (DalverixException e) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    protected void bindCloudConfigMatchValidator(CloudConfigMatchValidator cloudConfigMatchValidator) {
        this.cloudConfigMatchValidator = cloudConfigMatchValidator;
    }

    protected void unbindCloudConfigMatchValidator(CloudConfigMatchValidator cloudConfigMatchValidator) {
        if (this.cloudConfigMatchValidator == cloudConfigMatchValidator) {
            this.cloudConfigMatchValidator = null;
        }
    }

    /**
     * Overrides the base class hook to set this class's own servletUtils field, which
     * doGetInternal uses.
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

    /**
     * unbind clears the field only when it still refers to the departing service, so a newer
     * binding survives.
     */
    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    protected void unbindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        if (this.assetLanguageCopyManager == assetLanguageCopyManager) {
            this.assetLanguageCopyManager = null;
        }
    }
}
