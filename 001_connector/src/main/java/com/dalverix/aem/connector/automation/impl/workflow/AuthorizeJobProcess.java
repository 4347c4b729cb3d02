/*
 * Single workflow step that loads the job named in the workflow parameters and authorizes it only
 * when its current state is AWAITING_AUTHORIZATION. In any other state it logs a warning and the
 * step completes normally. Errors from the job API are rethrown as WorkflowException.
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

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A workflow process that authorizes a job in Dalverix when it is awaiting authorization
 */
@Component
@Service
public class AuthorizeJobProcess extends ContextAwareWorkflowProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizeJobProcess.class);

	@Reference
	private JobApiClientFactory jobApiClientFactory;

	@Override
	public void executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
		DalverixCloudConfig cloudConfig = getDalverixCloudConfig(workItem, workflowSession);
		// The job UID comes from the workflow parameters; the job's state is read fresh from
		// Dalverix before any action.
		String jobUid = new JobWorkflowParameters(workItem).getJobUid();

		// The client is closed by try-with-resources whether or not authorization runs.
		try (JobApiClient client = jobApiClientFactory.createClient(cloudConfig)) {
			Job.State state = client.loadJob(jobUid).getState();
			// For example, a job already past authorization is skipped with a warning, not an
			// error, so running the step again does not fail the workflow.
			if (state == Job.State.AWAITING_AUTHORIZATION) {
				client.authorizeJob(jobUid);
			} else {
				LOGGER.warn("Skipping authorization for job [jobUid={}, state={}]. Job can be authorized only in AWAITING_AUTHORIZATION status(es)", jobUid, state);
			}
		} catch (DalverixException e) {
			// Any API failure, from either loading or authorizing, fails the step.
			throw new WorkflowException(e);
		}
	}

	protected void bindJobApiClientFactory(JobApiClientFactory jobApiClientFactory) {
		this.jobApiClientFactory = jobApiClientFactory;
	}

	/**
	 * Clears the field only if it still holds this instance, keeping a replacement that was bound
	 * first.
	 */
	protected void unbindJobApiClientFactory(JobApiClientFactory factory) {
		if (jobApiClientFactory == factory) {
			jobApiClientFactory = null;
		}
	}
}
