/*
 * Handles GET requests at a fixed servlet path by checking whether a payload has new content to
 * translate for the requested target locales. It reads the payload path plus the
 * targetLocaleCodes, isDeep and excludedPaths parameters. It expands the payload into paths
 * through the inherited getPayloadPaths, resolves each path to a resource, and hands each resource
 * to the UpdatesValidator in turn. A missing resource or a failure from the validator stops the
 * work and is reported as a 400 error carrying the exception's message.
 */
package com.dalverix.aem.connector.automation.ui.validator.update;

import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceNotFoundException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;

@SlingServlet(paths = {"/services/dalverix/page/update/validator"})
public class UpdatesValidatorServlet extends DalverixBaseServlet {

    public static final String THERE_IS_NO_RESOURCE_ERROR_MESSAGE = "There is no resource for checking language copy";
    public static final String TARGET_LOCALE_CODES_MISSING_ERROR_MESSAGE = "Target locale codes are missing for checking parent page";

    @Reference
    private UpdatesValidator validator;

    @Reference
    private ServletUtils servletUtils;

    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {

        String payloadPath = servletUtils.getPayloadPath(request);
        // A blank payload is rejected before any other parameter is read.
        if (StringUtils.isBlank(payloadPath)) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, THERE_IS_NO_RESOURCE_ERROR_MESSAGE);
            return;
        }
        String[] targetLocaleCodesParam = request.getParameterValues("targetLocaleCodes");
        // This is null only when the parameter is absent. An empty value passes here and is
        // removed further down.
        if (targetLocaleCodesParam == null) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, TARGET_LOCALE_CODES_MISSING_ERROR_MESSAGE);
            return;
        }

        // This is false when the parameter is absent or has any value other than "true" in any
        // case.
        boolean isDeep = Boolean.parseBoolean(request.getParameter("isDeep"));
        String[] excludedPaths = request.getParameterValues("excludedPaths");
        // The case-insensitive ordering makes lookups ignore case, so "/content/A" and
        // "/content/a" are stored once.
        Set<String> excludedPathSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        excludedPathSet.addAll(excludedPaths == null ? Collections.emptyList() : Arrays.stream(excludedPaths).collect(Collectors.toList()));
        Set<String> targetLocaleCodes = Arrays.stream(targetLocaleCodesParam).collect(Collectors.toSet());
        // This drops empty codes. If only empty values were sent, the set ends up empty.
        targetLocaleCodes.remove("");
        try {
            // All paths are resolved before any validation, so a missing resource fails the
            // request before the validator runs.
            List<Resource> payloadPaths = getPayloadPaths(payloadPath, assetLanguageCopyManager).stream()
                    .map(path -> getResource(path, resourceResolver)).collect(Collectors.toList());
            // The first payload that fails validation ends the loop, and later payloads are not
            // checked.
            for (Resource payloadResource : payloadPaths) {
                validator.validate(payloadResource, resourceResolver, targetLocaleCodes, isDeep, excludedPathSet);
            }
        } catch (ResourceNotFoundException | DalverixException e) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // A null result and a non-existing resource are treated alike. The unchecked exception lets
    // the failure leave the stream's lambda and reach the catch.
    private Resource getResource(String path, ResourceResolver resourceResolver) {
        Resource resource = servletUtils.getResource(resourceResolver, path);

        if (resource == null || ResourceUtil.isNonExistingResource(resource)) {
            throw new ResourceNotFoundException(path, THERE_IS_NO_RESOURCE_ERROR_MESSAGE);
        }
        return resource;
    }

    protected void bindValidator(UpdatesValidator validator) {
        this.validator = validator;
    }

    // This clears the field only if it still holds the same instance, so a late unbind of a
    // replaced service keeps the newer one.
    protected void unbindValidator(UpdatesValidator validator) {
        if (this.validator == validator) {
            this.validator = null;
        }
    }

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

    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    protected void unbindAssetLanguageCopyManager(AssetLanguageCopyManager manager) {
        if (assetLanguageCopyManager == manager) {
            assetLanguageCopyManager = null;
        }
    }
}
