/*
 * Halts a workflow whose job has no target locale codes. It tells the user through an inbox
 * notification, records a fixed error message on the work item and terminates the workflow. When
 * target locales are present it does nothing. shouldExecute limits the check to the first
 * execution of the step.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.core.impl.integration.platform.InboxNotificationService;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business rules:
 * 1) Do nothing on re-execution
 * 2) Submit notification to user inbox if target locales are not specified.
 * 3) Stop execution if target locales are not specified.
 */
@Service
@Component
public class TargetLocalesValidatorProcess extends ContextAwareWorkflowProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(TargetLocalesValidatorProcess.class);

    public static final String NO_TARGET_LOCALES_ERROR_MESSAGE = "Could not proceed with workflow. No target locales are specified.";

    @Reference
    private InboxNotificationService inboxNotificationService;

    @Override
    public void executeInternal(final WorkItem workItem,
                                final WorkflowSession workflowSession,
                                final MetaDataMap metaDataMap) throws WorkflowException {
        JobWorkflowParameters parameters = new JobWorkflowParameters(workItem);
        if (parameters.getTargetLocaleCodes().isEmpty()) {
            // The notification text is built from getErrorMessage before setErrorMessage replaces
            // it with the fixed constant below, with a sentence appended saying nothing was sent
            // to Dalverix.
            String errorMessage = getErrorMessage(workItem);
            String contentNotSubmitted = errorMessage + " Your content is not submitted to Dalverix.";
            // Source paths are joined with ";", e.g. ["/content/a", "/content/b"] gives
            // "/content/a;/content/b", and passed as the notification's last argument.
            String sourcePaths = StringUtils.join(parameters.getSourcePathList(), ";");
            ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
            inboxNotificationService.sendNotification(resourceResolver, "Dalverix: Content was not submitted",
                    contentNotSubmitted, sourcePaths);
            LOGGER.error(NO_TARGET_LOCALES_ERROR_MESSAGE);
            setErrorMessage(workItem, NO_TARGET_LOCALES_ERROR_MESSAGE);
            // Termination comes last, after the notification and the error message are in place.
            terminate(workItem, workflowSession);
        }
    }

    @Override
    protected boolean shouldExecute(final WorkItem workItem) {
        return isExecutedFirstTime(workItem);
    }

    protected void bindInboxNotificationService(final InboxNotificationService inboxNotificationService) {
        this.inboxNotificationService = inboxNotificationService;
    }

    /**
     * Clears the field only when the service being unbound is the one currently held.
     */
    protected void unbindInboxNotificationService(final InboxNotificationService service) {
        if (inboxNotificationService == service) {
            inboxNotificationService = null;
        }
    }
}
