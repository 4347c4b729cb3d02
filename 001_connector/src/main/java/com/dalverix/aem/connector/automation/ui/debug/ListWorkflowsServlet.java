/*
 * Finds the stored connector credentials whose project id matches the projectUid query parameter.
 * It uses them first to fetch the project's details, then to fetch the workflows allowed for that
 * project's account, and writes those back as JSON. The two remote calls must run in this order
 * because the second needs the account id returned by the first. A failure at any of the three
 * stages answers with 400 and a message that names the projectUid.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.ConfigurationManager;
import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.WorkflowApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.WorkflowApiClientFactory;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowPTO;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import static java.lang.String.format;
import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;

/**
 * Debug endpoint: GET /services/dalverix/debug/workflows?projectUid=... returns the workflows
 * allowed for the account that owns the project.
 */
@Component(
    service = Servlet.class,
    property = {"sling.servlet.paths=" + "/services/dalverix/debug/workflows"}
)
public class ListWorkflowsServlet extends DalverixBaseServlet {

    @Reference
    private ConfigurationManager configurationManager;

    @Reference
    private WorkflowApiClientFactory workflowApiClientFactory;

    @Reference
    private ProjectApiClientFactory projectApiClientFactory;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        String projectUid = getMandatoryParameter(request, "projectUid", "Mandatory projectUid parameter is missing");
        // The match ignores case, so "ABC" finds a configuration stored as "abc". When several
        // configurations match, the first one in the manager's list is used.
        Optional<DalverixCredentials> creds = configurationManager.getConfigurations().stream()
            .filter(config -> StringUtils.equalsIgnoreCase(projectUid, config.getProjectId()))
            .findFirst();

        // No configured project matches, so no remote client is ever created.
        if (!creds.isPresent()) {
            String message = format("Couldn't get project configuration for projectUid=\"%s\"", projectUid);
            servletUtils.addErrorDetails(response, SC_BAD_REQUEST, message);
            return;
        }

        ProjectDetailsPTO projectDetails;

        // Try-with-resources closes the client after the call. An exception from creating, calling
        // or closing it is caught below and turned into a 400, and the exception's own message is
        // not passed on.
        try (ProjectApiClient client = projectApiClientFactory.createClient(creds.get())) {
            projectDetails = client.getProjectDetails();
        } catch (Exception e) {
            String message = format("Couldn't get project details for projectUid=\"%s\"", projectUid);
            servletUtils.addErrorDetails(response, SC_BAD_REQUEST, message);
            return;
        }

        // A separate workflow client is built from the same credentials. Any failure here,
        // including one thrown while writing the JSON, also ends in a 400 whose message names only
        // the projectUid.
        try (WorkflowApiClient client = workflowApiClientFactory.createClient(creds.get())) {
            List<UserWorkflowPTO> workflows = client.getUserAllowedWorkflows(projectDetails.getAccountUid(), null);
            writeJson(response, workflows);
        } catch (Exception e) {
            String message = format("Couldn't get workflows for projectUid=\"%s\"", projectUid);
            servletUtils.addErrorDetails(response, SC_BAD_REQUEST, message);
        }
    }
}
