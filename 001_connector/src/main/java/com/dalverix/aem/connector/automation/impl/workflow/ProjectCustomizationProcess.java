/*
 * Polls until the translation projects of a workflow exist and then applies project customizations
 * to each. executeInternal only gives the workflow engine a random key; the engine then calls
 * hasFinishedInternal repeatedly until it returns true, and handleResultInternal does nothing. A
 * poll finishes in three cases: the workflow was aborted, the time since the stored "startTime" is
 * past the limit, or an AEM translation workflow failed. Otherwise it finishes only when the
 * folder holding the "project" path has children and all of them report completion.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowExternalProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.impl.wcm.workflow.TranslationWorkflow;
import com.dalverix.aem.connector.automation.impl.wcm.workflow.TranslationWorkflowManager;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowExternalProcess;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {WorkflowExternalProcess.class})
public class ProjectCustomizationProcess
extends ContextAwareWorkflowExternalProcess
implements WorkflowExternalProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectCustomizationProcess.class);

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	private TranslationProjectManager translationProjectManager;

	@Reference
	private TranslationWorkflowManager translationWorkflowManager;

	@Override
	public Serializable executeInternal(
		WorkItem workItem,
		WorkflowSession workflowSession,
		MetaDataMap metaDataMap
	) throws WorkflowException {
		return UUID.randomUUID();
	}

	@Override
	public boolean hasFinishedInternal(
		Serializable key,
		WorkItem workItem,
		WorkflowSession workflowSession,
		MetaDataMap metaDataMap
	) {
		LOGGER.trace("Checking if the translation project was created and customizing it.");
		if(WorkflowUtil.isWorkflowAborted(workItem)){
			LOGGER.debug("Stop waiting for project to be created: the workflow has been aborted");
			return true;
		}
		// Whole minutes are compared with a strict greater-than, so with a limit of 30 the step
		// gives up on the first poll at 31 elapsed minutes. Timing out still returns true, so the
		// workflow moves on without customized projects.
		if(getMinutesAfterStartProcess(workItem) > translationProjectManager.getPollingUploadComplete()){
			LOGGER.warn("Couldn't customize translation project because polling period is exceeded.");
			return true;
		}

		// Projects are looked up as siblings: a project path of /a/b/p yields the folder /a/b, and
		// every child of that folder is customized.
		String projectFolderPath = StringUtils.substringBeforeLast(getProjectPath(workItem), "/");

		if(areAemWorkflowsFailed(projectFolderPath)){
			return true;
		}

		ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
		Resource projectFolderPathResource = resourceResolver.getResource(projectFolderPath);
		// A missing folder is treated as not created yet, so the step keeps polling.
		if(projectFolderPathResource == null){
			LOGGER.error("Couldn't process a translation project because folder=\"{}\" haven't been created yet.", projectFolderPath);
			return false;
		}

		boolean empty = true;
		for(Resource projectResource : projectFolderPathResource.getChildren()) {
			empty = false;

			String projectPath = projectResource.getPath();
			// The first project that isn't completed stops this poll. The next poll starts over
			// from the first child, so customizations may be applied again to projects already
			// done.
			boolean completed = translationProjectManager.applyProjectCustomizations(resourceResolver, projectPath);
			if(!completed){
				return false;
			}
		}

		// An empty folder also keeps the step waiting until the timeout.
		if (empty) {
			LOGGER.warn("No translation projects found in folder=\"{}\".", projectFolderPath);
			return false;
		}

		return true;
	}

	// Uses its own service resolver, closed in finally, rather than the workflow session. Any
	// exception while reading the workflows is logged and counted as no failure, so polling
	// continues.
	private boolean areAemWorkflowsFailed(String projectPath){
		ResourceResolver resourceResolver = null;
		try {
			resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());
			List<TranslationWorkflow> workflows = this.translationWorkflowManager.getAEMTranslationWorkflows(projectPath, resourceResolver);
			for (TranslationWorkflow workflow : workflows){
				if (StringUtils.isNotBlank(workflow.getFailureMessage())) {
					LOGGER.error("AEM workflowPath=\"{}\" has been failed with message=\"{}\" and stacktrace=\"{}\"",
							workflow.getPath(), workflow.getFailureMessage(), workflow.getFailureStack());
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to check AEM Workflows for projectPath={}", projectPath, e);
		} finally {
			if (resourceResolver != null && resourceResolver.isLive()) {
				resourceResolver.close();
			}
		}
		return false;
	}


	@Override
	public void handleResultInternal(
		Serializable key, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap
	) throws WorkflowException {
	}

	private static String getProjectPath(WorkItem workItem) {
		return workItem
			.getWorkflowData()
			.getMetaDataMap()
			.get("project", "");
	}

	private long getMinutesAfterStartProcess(WorkItem workItem) {
		Long startTime = workItem.getWorkflowData().getMetaDataMap().get("startTime", Long.class);

		// Without a stored start time, the current time is stored and used. The first such poll
		// therefore measures zero minutes, and the limit counts from here.
		if (startTime == null) {
			startTime = this.restoreMinutesAfterStartProcess(workItem);
		}

		// Elapsed milliseconds divided by 60000 truncate to whole minutes: 150000 ms gives 2.
		return (System.currentTimeMillis() - startTime) / 60000;
	}

	private long restoreMinutesAfterStartProcess(WorkItem workItem) {
		LOGGER.warn("It seems ProjectCustomizationProcess was called before SendForTranslationExternalProcess for projectPaths=\"{}\"", getProjectPath(workItem));

		long startTime = System.currentTimeMillis();
		workItem.getWorkflowData().getMetaDataMap().put("startTime", startTime);
		return startTime;
	}

}
