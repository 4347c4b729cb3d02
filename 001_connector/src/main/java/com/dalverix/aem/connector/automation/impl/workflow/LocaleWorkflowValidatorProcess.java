/*
 * Workflow step that checks each locale/workflow pair in the item's metadata against the workflows
 * the account may use. It builds JobWorkflowParameters from the item and fetches project details
 * to get the account uid. It then asks the workflow API, once per pair, for that workflow and its
 * locale pairs. Any failure goes through setError, which notifies the inbox when parameters were
 * read, logs, records the message on the item and terminates it, and then a WorkflowException is
 * thrown. With no pairs configured the step does nothing.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.InboxNotificationService;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.WorkflowApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.WorkflowApiClientFactory;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.dalverix.api.internal.workflows.v3.pto.LocalePairsPTO;
import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowPTO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = WorkflowProcess.class
)
public class LocaleWorkflowValidatorProcess extends ContextAwareWorkflowProcess implements WorkflowProcess
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LocaleWorkflowValidatorProcess.class);
    /**
     * Format templates for error text; each %s is filled by String.format, and
     * INVALID_WORKFLOW_PARAMETERS_ERROR_MESSAGE takes no arguments.
     */
    public static final String NO_PROJECT_DETAILS_ERROR_MESSAGE = "Couldn't take project details for projectUid=\"%s\".";
    public static final String LOCALE_WORKFLOW_CHECK_ERROR_MESSAGE = "Couldn't check localeWorkflows=\"%s\".";
    public static final String UNKNOWN_WORKFLOW_ERROR_MESSAGE = "Couldn't find workflow=\"%s\".";
    public static final String LOCALE_WORKFLOW_NO_MATCH_ERROR_MESSAGE = "Couldn't match locales for workflow=\"%s\".";
    public static final String WORKFLOW_DOESNT_SUPPORT_LANGUAGE_ERROR_MESSAGE = "Workflow=\"%s\" doesn't support language=\"%s\".";
    public static final String INVALID_WORKFLOW_PARAMETERS_ERROR_MESSAGE = "Invalid workflow parameters.";

    /**
     * OSGi injects these three services when the component activates.
     */
    @Reference
    private WorkflowApiClientFactory workflowApiClientFactory;
    @Reference
    private ProjectApiClientFactory projectApiClientFactory;
    @Reference
    private InboxNotificationService inboxNotificationService;

    @Override
    protected void executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap)
            throws WorkflowException {
        JobWorkflowParameters parameters;
        // Construction fails on malformed customFields or localeWorkflows JSON. setError then gets
        // null parameters, so no inbox notification is sent; the error is only logged, stored on
        // the item and followed by termination.
        try {
            parameters = new JobWorkflowParameters(workItem);
        } catch (Exception e) {
            this.setError(workItem, workflowSession, null, INVALID_WORKFLOW_PARAMETERS_ERROR_MESSAGE, e);
            throw new WorkflowException(INVALID_WORKFLOW_PARAMETERS_ERROR_MESSAGE, e);
        }

        // Nothing to validate, so the step returns before any remote call and the workflow
        // continues.
        if (CollectionUtils.isEmpty(parameters.getLocaleWorkflows())) {
            return;
        }

        DalverixCloudConfig config = getDalverixCloudConfig(workItem, workflowSession);
        ProjectDetailsPTO projectDetails;
        // try-with-resources closes the client even when the call throws; the account uid from
        // these details scopes every workflow lookup below.
        try (ProjectApiClient client = this.projectApiClientFactory.createClient(config)) {
            projectDetails = client.getProjectDetails();
        } catch (Exception e) {
            String errorMessage = String.format(NO_PROJECT_DETAILS_ERROR_MESSAGE, parameters.getProjectUid());
            this.setError(workItem, workflowSession, parameters, errorMessage, e);
            throw new WorkflowException(errorMessage, e);
        }

        try (WorkflowApiClient workflowApiClient = this.workflowApiClientFactory.createClient(config)) {
            for (LocaleWorkflow localeWorkflow : parameters.getLocaleWorkflows()) {
                // One request per pair, each asking for a single workflow uid.
                List<UserWorkflowPTO> workflowConfig = workflowApiClient.getUserAllowedWorkflows(
                        projectDetails.getAccountUid(),
                        Collections.singletonList(localeWorkflow.getWorkflowUid())
                );

                // The first returned entry must carry the requested uid, compared ignoring case;
                // an empty or mismatched answer means the workflow is unknown to the account.
                if (CollectionUtils.isEmpty(workflowConfig)
                        || !StringUtils.equalsIgnoreCase(workflowConfig.get(0).getWorkflowUid(), localeWorkflow.getWorkflowUid())){
                    String errorMessage = String.format(UNKNOWN_WORKFLOW_ERROR_MESSAGE, localeWorkflow.getWorkflowUid());
                    throw new WorkflowException(errorMessage);
                }

                List<LocalePairsPTO> localePairs = workflowConfig.get(0).getLocalePairs();
                if (CollectionUtils.isEmpty(localePairs)) {
                    String errorMessage = String.format(
                            LOCALE_WORKFLOW_NO_MATCH_ERROR_MESSAGE,
                            localeWorkflow.getWorkflowUid()
                    );
                    throw new WorkflowException(errorMessage);
                }

                // Flattens the target locales of every locale pair and accepts any
                // case-insensitive match; for example, pairs with targets [fr-FR] and [de-DE]
                // accept a target of "de-de" but reject "it-IT".
                boolean workflowHasTargetLanguage = localePairs.stream()
                        .flatMap(localePair -> localePair.getTargetLocaleIds().stream())
                        .anyMatch(workflowTargetLocale -> StringUtils.equalsIgnoreCase(
                                workflowTargetLocale, localeWorkflow.getTargetLocale()
                        ));
                if (!workflowHasTargetLanguage) {
                    String errorMessage = String.format(
                            WORKFLOW_DOESNT_SUPPORT_LANGUAGE_ERROR_MESSAGE,
                            localeWorkflow.getWorkflowUid(), localeWorkflow.getTargetLocale()
                    );
                    throw new WorkflowException(errorMessage);
                }
            }
        } catch (Exception e) {
            // The catch also receives the checks' own WorkflowExceptions as well as client errors,
            // so the loop stops at the first bad pair. The message lists every pair through
            // toString and appends the cause's message, e.g. Couldn't check
            // localeWorkflows="LocaleWorkflow(targetLocale=it-IT, workflowUid=w1)". followed by
            // the unsupported-language text.
            String errorMessage = String.format(
                    LOCALE_WORKFLOW_CHECK_ERROR_MESSAGE,
                    parameters.getLocaleWorkflows().stream().map(LocaleWorkflow::toString).collect(Collectors.joining(","))
            );
            errorMessage += " " + e.getMessage();
            this.setError(workItem, workflowSession, parameters, errorMessage, e);
            throw new WorkflowException(errorMessage);
        }
    }

    /**
     * Builds the user-facing text by prefixing the base class's error message for the item. In
     * order, it notifies the inbox, logs with the cause, stores the message on the item and
     * terminates the workflow; callers throw afterwards.
     */
    private void setError(WorkItem workItem,
                          WorkflowSession workflowSession,
                          JobWorkflowParameters parameters,
                          String message,
                          Exception e) throws WorkflowException {
        String errorMessage = getErrorMessage(workItem) + " Your content is not submitted to Dalverix. " + message;
        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        // The notification needs the source paths, which only parameters can supply, so a failed
        // parameter read skips it.
        if (parameters != null) {
            // Joins multiple source paths with ";" into the notification's single path argument.
            String sourcePaths = StringUtils.join(parameters.getSourcePathList(), ";");
            this.inboxNotificationService.sendNotification(
                    resourceResolver, "Dalverix: Content was not submitted", errorMessage, sourcePaths
            );
        }
        LOGGER.error(errorMessage, e);
        this.setErrorMessage(workItem, errorMessage);
        this.terminate(workItem, workflowSession);
    }
}
