/*
 * Handles POST requests that submit DAM assets for translation by starting the asset translation
 * workflow. It reads the translation request and takes the cloud config and source language from
 * the first submitted path. It then validates the configuration and expands the submitted paths
 * into the assets beneath them. The workflow starts on the first path, with metadata carrying the
 * expanded list and the source locale. Each failure is rethrown as a ServletException.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.workflow.WorkflowException;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.TranslationRequest;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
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

/**
 * Servlet to submit assets to Dalverix for translation using Dalverix Workflow
 */
@SlingServlet(methods = "POST", paths = "/services/dalverix/job/workflows/asset")
public class DalverixJobWorkflowAssetServlet extends DalverixJobWorkflowServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixJobWorkflowAssetServlet.class);

    @Reference
    private DalverixJobWorkflowServletValidator validator;
    @Reference
    private AssetLanguageCopyManager languageCopyManager;

    @Override
    protected void doPostInternal(@Nonnull SlingHttpServletRequest request,
                                  @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver)
            throws ServletException, IOException {

        TranslationRequest translationRequest = getTranslationRequest(request);
        // The first submitted path stands for the whole request: it selects the config, the source
        // language and the workflow payload; an empty path array throws here before anything else
        // runs.
        String path = translationRequest.getPaths()[0];

        DalverixCloudConfig configToUse = getDalverixConfig(resourceResolver, path, translationRequest.getProjectUid());
        String sourceLocaleCode = languageCopyManager.getLanguage(resourceResolver, path).getCode();
        translationRequest.setSourceLocaleCode(sourceLocaleCode);

        try {
            // Validation runs before any expansion or workflow start, so a rejected configuration
            // leaves nothing started; validation failures log a warning and other connector errors
            // log an error.
            validator.validateConfig(request, resourceResolver);
        } catch (DalverixValidationException e) {
            LOGGER.warn("Validation failed. Failed to create/update job [jobName={}, jobUid={}]:",
                    translationRequest.getJobName(), translationRequest.getJobUid(), e);
            throw new ServletException(e);
        } catch (final DalverixException e) {
            LOGGER.error("Failed to validate configuration", e);
            throw new ServletException(e);
        }

        try {
            // Folder paths are replaced by the assets beneath them, so the request's paths now
            // differ from what was submitted, while path still holds the first submitted entry.
            List<String> actualPaths = languageCopyManager.getAssetsUnderPaths(Arrays.asList(translationRequest.getPaths()));
            translationRequest.setPaths(actualPaths.toArray(new String[0]));

            Map<String, Object> metadata = prepareMetadata(request, resourceResolver, translationRequest);
            // Put after prepareMetadata, so this expanded list replaces any value already stored
            // under the same key.
            metadata.put("sourcePathList", translationRequest.getPaths());
            metadata.put("configSourceLocaleCode", sourceLocaleCode);

            startWorkflow(resourceResolver, path, "/etc/workflow/models/dalverix/dam-translate/jcr:content/model", metadata);

            logTranslationRequest(translationRequest, configToUse);
        } catch (WorkflowException | DalverixException ex) {
            LOGGER.error("Failed to start Job Workflow for assets {}:", translationRequest.getPaths(), ex);
            throw new ServletException(ex);
        }
    }

    protected void bindValidator(DalverixJobWorkflowServletValidator validator) {
        this.validator = validator;
    }

    protected void unbindValidator(DalverixJobWorkflowServletValidator validator) {
        if (this.validator == validator) {
            this.validator = null;
        }
    }

    protected void bindLanguageCopyManager(AssetLanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    protected void unbindLanguageCopyManager(AssetLanguageCopyManager languageCopyManager) {
        if (this.languageCopyManager == languageCopyManager) {
            this.languageCopyManager = null;
        }
    }
}
