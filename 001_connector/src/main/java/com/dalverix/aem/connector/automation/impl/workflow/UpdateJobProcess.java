/*
 * Workflow step that pushes custom field values onto an existing remote translation job. It reads
 * the job uid and fields from the work item, resolves the cloud config for the payload, loads the
 * job through a client from the injected factory, and sends an update carrying the loaded name,
 * description and due date plus the new fields. It is driven by
 * ContextAwareWorkflowProcess.execute, so any exception thrown here is recorded as the workflow
 * error message rather than failing the step.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class UpdateJobProcess extends ContextAwareWorkflowProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateJobProcess.class);

    @Reference
    private JobApiClientFactory clientFactory;

    @Override
    public void executeInternal(final WorkItem workItem, WorkflowSession workflowSession, MetaDataMap processArguments)
        throws WorkflowException {
        final JobWorkflowParameters parameters = new JobWorkflowParameters(workItem);

        // With no fields to send there is no remote call, but the base class still marks the step
        // executed.
        if (parameters.getCustomFields() == null || parameters.getCustomFields().isEmpty()) {
            return;
        }

        // This sits outside the try, so a missing cloud config surfaces as the WorkflowException
        // from getDalverixCloudConfig, not wrapped by the catches below.
        DalverixCloudConfig config = getDalverixCloudConfig(workItem, workflowSession);
        try(
            JobApiClient jobApiClient = clientFactory.createClient(config);
        ) {
            // The job is loaded first so its current name, description and due date can be passed
            // back unchanged in the update.
            Job jobInfo = jobApiClient.loadJob(parameters.getJobUid());
            jobApiClient.updateJob(
                jobInfo.getUid(), jobInfo.getName(), jobInfo.getDescription(),
                parseDueDate(jobInfo.getDueDate()), parameters.getCustomFields()
            );
        } catch (DalverixException e) {
            LOGGER.error("Couldn't update Dalverix translation job jobUid={}", parameters.getJobUid(), e);
            throw new WorkflowException(
                String.format("Couldn't update Dalverix translation job jobUid=%s", parameters.getJobUid()), e
            );
        } catch (Exception e) {
            LOGGER.error("General error on updating job by jobUid=\"{}\".", parameters.getJobUid(), e);
            throw new WorkflowException(e);
        }
    }

    /**
     * Returns null for a blank value or one that does not match the pattern, so the update still
     * runs, only without a due date.
     */
    private Date parseDueDate(String dueDate) {
        if (StringUtils.isBlank(dueDate)) {
            return null;
        }

        try {
            final DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The 'Z' in the pattern is a literal, so without an explicit GMT zone the time would
            // be read in the server's default zone.
            iso8601Format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return iso8601Format.parse(dueDate);
        } catch (ParseException e) {
            LOGGER.error("Couldn't parse dueDate={}", dueDate, e);
        }
        return null;
    }

    protected void bindClientFactory(JobApiClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Clears the field only if the departing factory is the one held, so a late unbind of an old
     * instance cannot wipe a newer binding.
     */
    protected void unbindClientFactory(JobApiClientFactory factory) {
        if (clientFactory == factory) {
            clientFactory = null;
        }
    }

}
