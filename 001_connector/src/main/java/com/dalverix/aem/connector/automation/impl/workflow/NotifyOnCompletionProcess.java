/*
 * Workflow step that sends one inbox notification announcing a successful submission, built from
 * the item's job uid and the cloud config's project id. Any error and info messages the base class
 * holds for the item are placed around that text. The notification refers to every source path
 * joined with ";", and the step runs only when the inherited first-run check allows it.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
        service = WorkflowProcess.class
)
public class NotifyOnCompletionProcess extends ContextAwareWorkflowProcess implements WorkflowProcess
{
    @Reference
    private InboxNotificationService notificationService;

    @Override
    public void executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException
    {
        JobWorkflowParameters parameters = new JobWorkflowParameters(workItem);
        DalverixCloudConfig config = getDalverixCloudConfig(workItem, workflowSession);
        String possibleIssuesMessage = getErrorMessage(workItem);
        String infoMessage = getInfoMessage(workItem);
        // The text embeds the config's project id and the job uid, which is "" when the metadata
        // lacks it.
        String submitMessage = String.format("Content successfully submitted to Dalverix. You can find it here: https://dashboard.dalverix.com/app/projects/%s/jobs/%s",
                config.getProjectId(), parameters.getJobUid());
        // The message is composed as error text, then submit text, then info text, each part added
        // only when non-empty; with all three present the result is "E S I" joined by single
        // spaces.
        submitMessage = StringUtils.isNotEmpty(infoMessage) ? submitMessage + " " + infoMessage : submitMessage;
        String message = StringUtils.isEmpty(possibleIssuesMessage) ? submitMessage : possibleIssuesMessage + " " + submitMessage;
        String sourcePaths = StringUtils.join(parameters.getSourcePathList(), ";");

        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);

        notificationService.sendNotification(
                resourceResolver, "Dalverix: Content was submitted", message, sourcePaths
        );
    }

    /**
     * Returns the inherited isExecutedFirstTime check for this item, so whether the notification
     * is sent depends on it.
     */
    @Override
    protected boolean shouldExecute(WorkItem workItem) {
        return isExecutedFirstTime(workItem);
    }
}
