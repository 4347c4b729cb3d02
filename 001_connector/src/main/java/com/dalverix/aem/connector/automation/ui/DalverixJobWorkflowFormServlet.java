/*
 * Handles POST requests that submit forms for translation by starting the form translation
 * workflow. The first submitted path picks the cloud config and the source language, then the
 * configuration is validated. The workflow starts on that path with metadata that also carries the
 * source locale. Unlike the asset servlet, paths are used exactly as submitted, with no expansion
 * and no sourcePathList entry.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.workflow.WorkflowException;
import com.dalverix.aem.connector.automation.impl.FormLanguageCopyManager;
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

/**
 * Servlet to submit forms to Dalverix for translation using Dalverix Workflow
 */
@SlingServlet(methods = "POST", paths = "/services/dalverix/job/workflows/form")
public class DalverixJobWorkflowFormServlet extends DalverixJobWorkflowServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixJobWorkflowFormServlet.class);

    @Reference
    private DalverixJobWorkflowServletValidator validator;
    @Reference
    private FormLanguageCopyManager languageCopyManager;

    @Override
    protected void doPostInternal(@Nonnull SlingHttpServletRequest request,
                                  @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver)
            throws ServletException, IOException {

        TranslationRequest translationRequest = getTranslationRequest(request);
        // Only the first path picks the config, the language and the workflow payload; an empty
        // path array throws here.
        String path = translationRequest.getPaths()[0];

        DalverixCloudConfig configToUse = getDalverixConfig(resourceResolver, path, translationRequest.getProjectUid());
        String sourceLocaleCode = languageCopyManager.getLanguage(resourceResolver, path).getCode();
        translationRequest.setSourceLocaleCode(sourceLocaleCode);

        // Validation comes before the workflow start, so a failed check leaves nothing running;
        // both failure kinds become a ServletException, logged as a warning or as an error.
        try {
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
            Map<String, Object> metadata = prepareMetadata(request, resourceResolver, translationRequest);
            // Added after prepareMetadata, so it replaces any value already stored under that key.
            metadata.put("configSourceLocaleCode", sourceLocaleCode);
            startWorkflow(resourceResolver, path, "/etc/workflow/models/dalverix/form-translate/jcr:content/model", metadata);

            logTranslationRequest(translationRequest, configToUse);
        } catch (WorkflowException | DalverixException ex) {
            LOGGER.error("Failed to start Job Workflow for forms {}:", translationRequest.getPaths(), ex);
            throw new ServletException(ex);
        }
    }

    protected void bindValidator(DalverixJobWorkflowServletValidator validator) {
        this.validator = validator;
    }

    /**
     * Clears the field only if the departing validator is the one held, leaving a newly bound one
     * in place.
     */
    protected void unbindValidator(DalverixJobWorkflowServletValidator validator) {
        if (this.validator == validator) {
            this.validator = null;
        }
    }

    protected void bindLanguageCopyManager(FormLanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    protected void unbindLanguageCopyManager(FormLanguageCopyManager languageCopyManager) {
        if (this.languageCopyManager == languageCopyManager) {
            this.languageCopyManager = null;
        }
    }
}
