/*
 * Lists the AEM translation workflows of the project at the required "projectPath" parameter and
 * writes them as a JSON array. The injected TranslationWorkflowManager runs the query with the
 * request's resolver. Any exception from the query or the write becomes a 400 with its message.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.dalverix.aem.connector.automation.impl.wcm.workflow.TranslationWorkflow;
import com.dalverix.aem.connector.automation.impl.wcm.workflow.TranslationWorkflowManager;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = { "/services/dalverix/debug/workflow-status" })
public class WorkflowStatusServlet extends DalverixBaseServlet {

    @Reference
    private TranslationWorkflowManager translationWorkflowManager;

    @Override
    protected void doGetInternal(@Nonnull final SlingHttpServletRequest request,
                                 @Nonnull final SlingHttpServletResponse response,
                                 @Nonnull final ResourceResolver resourceResolver)
            throws ServletException, IOException {

        final String projectPath = getMandatoryParameter(request, "projectPath", "Mandatory asset \"projectPath\" parameter is missing");
        try {
            // The project path and resolver go straight to the manager; this servlet does no
            // further checks on the path.
            final List<TranslationWorkflow> wfs = translationWorkflowManager.getAEMTranslationWorkflows(projectPath,
                    resourceResolver);
            writeJson(response, wfs);
        } catch (final Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // Called by the component runtime as the workflow manager comes and goes. Unbind clears the
    // field only when the outgoing instance is the one held, so a late unbind of a replaced
    // manager does not wipe its successor.
    protected void bindTranslationWorkflowManager(final TranslationWorkflowManager translationWorkflowManager) {
        this.translationWorkflowManager = translationWorkflowManager;
    }

    protected void unbindTranslationWorkflowManager(final TranslationWorkflowManager translationWorkflowManager) {
        if (this.translationWorkflowManager == translationWorkflowManager) {
            this.translationWorkflowManager = null;
        }
    }

}
