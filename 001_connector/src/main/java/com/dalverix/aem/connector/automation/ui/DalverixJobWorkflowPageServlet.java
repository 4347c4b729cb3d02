/*
 * Handles a page translation POST: it parses the parameters into a TranslationRequest, reads the
 * source locale from the first page's language, validates the cloud configuration, and then starts
 * the WCM translate workflow with the first path as payload and all paths in the metadata. The
 * steps run in this order, so nothing starts when validation fails, and the audit entry is written
 * only after the workflow has started. Every checked failure leaves as a ServletException.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.workflow.WorkflowException;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.TranslationRequest;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/services/dalverix/job/workflows/page", methods = { "POST" })
public class DalverixJobWorkflowPageServlet extends DalverixJobWorkflowServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixJobWorkflowPageServlet.class);
    @Reference
    private DalverixJobWorkflowServletValidator validator;
    @Reference
    private PageLanguageCopyManager languageCopyManager;

    @Override
    protected void doPostInternal(@Nonnull SlingHttpServletRequest request,
                                  @Nonnull SlingHttpServletResponse response,
                                  @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        TranslationRequest translationRequest = getTranslationRequest(request);
        String[] paths = translationRequest.getPaths();

        // getTranslationRequest throws when no path remains, so index 0 always exists. The first
        // path stands for the whole request when config and locale are looked up.
        String pagePath = translationRequest.getPaths()[0];
        DalverixCloudConfig cloudConfig = getDalverixConfig(resourceResolver, pagePath, translationRequest.getProjectUid());

        // One source locale, taken from the first page, is applied to every path and is also
        // copied into the metadata as configSourceLocaleCode.
        String sourceLocaleCode = languageCopyManager.getLanguage(resourceResolver, pagePath).getCode();
        translationRequest.setSourceLocaleCode(sourceLocaleCode);

        try {
            // validateConfig reads the payload from the request again instead of using the paths
            // parsed above.
            validator.validateConfig(request, resourceResolver);
            for (String path : paths) {
                // Child pages are checked only for deep requests, one path at a time, and the
                // first failing path stops the loop.
                if (translationRequest.isDeep()) {
                    validator.validateChildResourceConfig(path, resourceResolver);
                }
            }
        } catch (DalverixValidationException ve) {
            // DalverixValidationException extends DalverixException, so this catch must stay
            // above the broader one. In the other order the code would not compile.
            LOGGER.error("Validation failed", ve);
            throw new ServletException(ve);
        } catch (DalverixException e) {
            LOGGER.error("Failed to validate configuration", e);
            throw new ServletException(e);
        }

        try {
            Map<String, Object> metadata = prepareMetadata(request, resourceResolver, translationRequest);
            // The workflow gets only the first path as its payload, so the full list travels here
            // for the steps to read.
            metadata.put("sourcePathList", translationRequest.getPaths());
            metadata.put("isDeep", translationRequest.isDeep());
            if (translationRequest.isDeep()) {
                // Added only for deep requests, and the value is null when the request had no
                // excludedPaths parameter.
                metadata.put("excludedPaths", translationRequest.getExcludedPaths());
            }
            metadata.put("configSourceLocaleCode", sourceLocaleCode);

            startWorkflow(resourceResolver, pagePath, WCM_TRANSLATE_MODEL_PATH, metadata);
            // Runs only after startWorkflow returns, so a failed start leaves no audit entry.
            logTranslationRequest(translationRequest, cloudConfig);
        } catch (WorkflowException | DalverixException e) {
            LOGGER.error("Failed to start Job Workflow for page {}:", pagePath, e);
            throw new ServletException(e);
        }
    }

    protected void bindValidator(DalverixJobWorkflowServletValidator validator) {
        this.validator = validator;
    }

    // Clears the field only when the departing service is the bound one, so a replacement that was
    // bound before the old one left is kept.
    protected void unbindValidator(DalverixJobWorkflowServletValidator validator) {
        if (this.validator == validator) {
            this.validator = null;
        }
    }

    protected void bindLanguageCopyManager(PageLanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    // Same rule as unbindValidator: only the currently bound instance is cleared.
    protected void unbindLanguageCopyManager(PageLanguageCopyManager languageCopyManager) {
        if (this.languageCopyManager == languageCopyManager) {
            this.languageCopyManager = null;
        }
    }
}
