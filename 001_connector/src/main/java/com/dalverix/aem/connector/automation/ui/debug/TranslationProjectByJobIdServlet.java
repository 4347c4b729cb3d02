/*
 * Finds the translation project tied to an AEM translation job ID and returns it as JSON. The
 * injected TranslationProjectManager does the lookup with the caller's resolver, and Converter
 * turns the project into a DTO before serialization. Only TranslationProjectException becomes a
 * 400; other exceptions leave doGetInternal.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.automation.ui.debug.dto.Converter;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = { "/services/dalverix/debug/translation-project-by-job-id" })
public class TranslationProjectByJobIdServlet extends DalverixBaseServlet {

    @Reference
    private TranslationProjectManager translationProjectManager;

    @Override
    protected void doGetInternal(@Nonnull final SlingHttpServletRequest request,
                                 @Nonnull final SlingHttpServletResponse response,
                                 @Nonnull final ResourceResolver resourceResolver)
            throws ServletException, IOException {

        final String translationJobId = getMandatoryParameter(request, "jobId", "Mandatory AEM's \"jobId\" parameter is missing");

        try {
            // The lookup runs under the request's resolver, so it sees only projects that this
            // resolver can read.
            final TranslationProject project = translationProjectManager.getProjectByTranslationJobId(resourceResolver,
                    translationJobId);
            // The project is converted before it is written, so the JSON follows the DTO's fields
            // rather than the project's.
            writeJson(response, Converter.convert(project));
        } catch (final TranslationProjectException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // Called by the component runtime as the manager service comes and goes. Unbind clears the
    // field only when the outgoing instance is the one held, so a late unbind does not remove a
    // newer manager.
    protected void bindTranslationProjectManager(final TranslationProjectManager translationProjectManager) {
        this.translationProjectManager = translationProjectManager;
    }

    protected void unbindTranslationProjectManager(final TranslationProjectManager translationProjectManager) {
        if (this.translationProjectManager == translationProjectManager) {
            this.translationProjectManager = null;
        }
    }

}
