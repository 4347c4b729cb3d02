/*
 * External workflow step that polls the remote job API until it reports that all asynchronous
 * processes of the job are complete. The job UID is read from the work item on every poll, so the
 * key from executeInternal is not used afterwards. An aborted workflow ends the wait at once.
 * handleResultInternal only logs which way the wait ended.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowExternalProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.io.Serializable;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A workflow external process that waits until all async processes of the job on Dalverix's side are completed.
 */
@Component
@Service
public class WaitUntilAsyncProcessesIsCompleted extends ContextAwareWorkflowExternalProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(WaitUntilAsyncProcessesIsCompleted.class);

	@Reference
	private JobApiClientFactory jobApiClientFactory;

	@Override
	public Serializable executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
		// A fresh random key for each execution. hasFinishedInternal and handleResultInternal
		// ignore it.
		return UUID.randomUUID();
	}

	@Override
	public boolean hasFinishedInternal(Serializable serializable, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) {
		// Returning true on abort stops further polling instead of waiting on a job nobody needs.
		if (WorkflowUtil.isWorkflowAborted(workItem)) {
			LOGGER.debug("Stop waiting for project to be committed: the workflow has been aborted");
			return true;
		}

		DalverixCloudConfig cloudConfig;
		try {
			// A missing cloud configuration is logged and treated as not finished, so the next
			// poll tries again.
			cloudConfig = getDalverixCloudConfig(workItem, workflowSession);
		} catch (WorkflowException e) {
			LOGGER.error("Cannot find cloud configuration for payload path={}", workItem.getWorkflowData().getPayload(), e);
			return false;
		}
		String jobUid = new JobWorkflowParameters(workItem).getJobUid();
		// Polling continues until Dalverix reports that all of the job's async processes are
		// complete.
		try (JobApiClient client = jobApiClientFactory.createClient(cloudConfig)) {
			return client.asyncProcessesCompleted(jobUid);
		}
	}

	@Override
	public void handleResultInternal(Serializable serializable, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
		// No further action in either case; the step only ends the wait.
		if (WorkflowUtil.isWorkflowAborted(workItem)) {
			LOGGER.info("Workflow has been aborted");
		} else {
			LOGGER.debug("All async processes are completed");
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
