/*
 * Answers GET requests by checking that the parent of each payload item already has language
 * copies for the requested target locales. The payload is expanded by getPayloadPaths with the
 * asset language copy manager, and each item is resolved and replaced by its parent's path. Each
 * distinct parent goes through validate, which picks the asset or page manager by prefix and
 * passes the copies to the injected TargetPageExistingValidator. Missing input, an unresolvable
 * item or a missing copy ends the request with HTTP 400 and a message.
 */
package com.dalverix.aem.connector.automation.ui.validator.page;

import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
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
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceNotFoundException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;

@SuppressWarnings("serial")
@SlingServlet(paths = "/services/dalverix/page/parent/validator")
public class TargetParentPageValidatorServlet extends DalverixBaseServlet {

    /**
     * Used both for a blank payload and as the message of the not-found exception for an
     * unresolvable item.
     */
    public static final String THERE_IS_NO_RESOURCE_ERROR_MESSAGE = "There is no resource for checking language copy";
    public static final String TARGET_LOCALE_CODES_MISSING_ERROR_MESSAGE = "Target locale codes are missing for checking parent page";
    @Reference
    private TargetPageExistingValidator targetParentPageValidator;

    @Reference
    private ServletUtils servletUtils;

    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest servletRequest,
                                 @Nonnull SlingHttpServletResponse servletResponse,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        //input values
        String payloadPath = servletUtils.getPayloadPath(servletRequest);
        if (StringUtils.isBlank(payloadPath)) {
            servletUtils.addErrorDetails(servletResponse, HttpServletResponse.SC_BAD_REQUEST, THERE_IS_NO_RESOURCE_ERROR_MESSAGE);
            return;
        }

        // getParameterValues returns null only when the parameter is absent; a parameter sent with
        // only empty values continues with an empty set.
        String[] targetLocaleCodesParam = servletRequest.getParameterValues("targetLocaleCodes");
        if (targetLocaleCodesParam == null) {
            servletUtils.addErrorDetails(servletResponse, HttpServletResponse.SC_BAD_REQUEST, TARGET_LOCALE_CODES_MISSING_ERROR_MESSAGE);
            return;
        }
        Set<String> targetLocaleCodes = new HashSet<>(Arrays.asList(targetLocaleCodesParam));
        // Empty entries are dropped: values "de", "" and "fr" become the set {de, fr}.
        targetLocaleCodes.remove(StringUtils.EMPTY);
        // validation logic
        try {
            // Items sharing a parent collapse: /content/site/en/a and /content/site/en/b are
            // checked once, as /content/site/en. Every item is resolved before any check, so one
            // unknown item fails the whole request.
            Set<String> payloadPaths = getPayloadPaths(payloadPath, assetLanguageCopyManager).stream()
                    .map(path -> getResource(path, resourceResolver).getParent().getPath())
                    .collect(Collectors.toSet());
            // The first parent that fails throws out of the loop, so the remaining parents are not
            // checked.
            for (String path : payloadPaths) {
                validate(path, resourceResolver, targetLocaleCodes);
            }
        } catch (ResourceNotFoundException | DalverixException e) {
            // ResourceNotFoundException is unchecked and comes from getResource inside the stream;
            // both kinds end as 400 carrying their message.
            servletUtils.addErrorDetails(servletResponse, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    private void validate(String path,
                          ResourceResolver resourceResolver,
                          Set<String> targetLocaleCodes) throws ResourceNotFoundException, DalverixException {
        // Parents under /content/forms, matched ignoring case, are accepted without any check.
        if(StringUtils.startsWithIgnoreCase(path, "/content/forms")) {
            return;
        }

        // The prefix is tested on the parent path: an item /content/dam/x has parent /content/dam
        // and still goes to the asset manager, while /content/site/x goes to pages.
        LanguageCopyManager languageCopyManager = StringUtils.startsWithIgnoreCase(path, "/content/dam") ?
                assetLanguageCopyManager : pageLanguageCopyManager;
        Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, path);
        targetParentPageValidator.validate(languageCopies, targetLocaleCodes);
    }

    private Resource getResource(String path, ResourceResolver resourceResolver) {
        Resource resource = servletUtils.getResource(resourceResolver, path);
        // Only existing resources pass; a null result or a non-existing placeholder becomes a
        // ResourceNotFoundException carrying the path.
        if (resource == null || ResourceUtil.isNonExistingResource(resource)) {
            throw new ResourceNotFoundException(path, THERE_IS_NO_RESOURCE_ERROR_MESSAGE);
        }
        return resource;
    }

    @SuppressWarnings("unused")
    protected void bindTargetParentPageValidator(final TargetPageExistingValidator targetParentPageValidator) {
        this.targetParentPageValidator = targetParentPageValidator;
    }

    @SuppressWarnings("unused")
    protected void unbindTargetParentPageValidator(final TargetPageExistingValidator targetParentPageValidator) {
        // The field is cleared only when the departing service is the one held, so a replacement
        // bound first is kept.
        if (this.targetParentPageValidator == targetParentPageValidator) {
            this.targetParentPageValidator = null;
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @SuppressWarnings("unused")
    @Override
    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindAssetLanguageCopyManager(final AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    @SuppressWarnings("unused")
    protected void unbindAssetLanguageCopyManager(final AssetLanguageCopyManager assetLanguageCopyManager) {
        if (this.assetLanguageCopyManager == assetLanguageCopyManager) {
            this.assetLanguageCopyManager = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindPageLanguageCopyManager(final PageLanguageCopyManager pageLanguageCopyManager) {
        this.pageLanguageCopyManager = pageLanguageCopyManager;
    }

    @SuppressWarnings("unused")
    protected void unbindPageLanguageCopyManager(final PageLanguageCopyManager pageLanguageCopyManager) {
        if (this.pageLanguageCopyManager == pageLanguageCopyManager) {
            this.pageLanguageCopyManager = null;
        }
    }
}
