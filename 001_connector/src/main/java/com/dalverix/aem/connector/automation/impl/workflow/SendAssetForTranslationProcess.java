/*
 * Workflow step for assets that fills the translation parameters from the work item and prepares
 * asset language copies; the surrounding flow comes from SendForTranslationProcess.
 * putCustomWorkflowParams records the initiator, the source paths, the source language and the
 * language copies of every source path. updateLanguageCopy hands those parameters to
 * prepareAssetLanguageCopy.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;
import com.dalverix.aem.connector.core.Predicates;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {WorkflowProcess.class})
public class SendAssetForTranslationProcess extends SendForTranslationProcess implements WorkflowProcess {

	private static final Logger LOGGER = LoggerFactory.getLogger(SendAssetForTranslationProcess.class);

	@Reference
	private AssetLanguageCopyManager languageCopyManager;

	@Reference
	private WcmWorkflows wcmWorkflows;

	@Override
	public void updateLanguageCopy(WorkflowSession workflowSession, WcmWorkflows.Parameters parameters) throws WorkflowException {
		wcmWorkflows.prepareAssetLanguageCopy(workflowSession, parameters);
	}

	@Override
	protected void putCustomWorkflowParams(WcmWorkflows.Parameters params, ResourceResolver resourceResolver, WorkItem workItem) {
		JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);
		// The source language is taken from the first source path only and applied to all of them.
		// An empty source list makes get(0) throw IndexOutOfBoundsException.
		Language sourceLanguage = languageCopyManager.getLanguage(resourceResolver, workflowParameters.getSourcePathList().get(0));
		// Copies of every source path are concatenated into one list in source-path order.
		List<LanguageCopyManager.LanguageCopy> languageCopies = workflowParameters.getSourcePathList().stream()
				.flatMap(sourcePath -> getLanguageCopies(resourceResolver, workflowParameters.getTargetLocaleCodes(), sourcePath).stream())
				.collect(Collectors.toList());

		params.setInitiatorUserID(workItem.getWorkflow().getInitiator());
		params.setSourcePaths(workflowParameters.getSourcePathList());
		params.setSourceLanguage(sourceLanguage.getCode());
		params.setLanguageCopies(languageCopies);
	}

	// Keeps the language copies of one source path whose locale code is among the target locales
	// and that exist. For targets fr and de where only the fr copy exists, the de path is logged
	// as a warning and only fr is returned.
	private List<LanguageCopyManager.LanguageCopy> getLanguageCopies(ResourceResolver resourceResolver, Collection<String> targetLocales, String sourcePath) {
		List<LanguageCopyManager.LanguageCopy> languageCopies = StreamSupport.stream(languageCopyManager.findLanguageCopies(resourceResolver, sourcePath).spliterator(), false)
				.filter(WorkflowUtil.byLocaleCode(Predicates.in(targetLocales)))
				.collect(Collectors.toList());

		final List<String> nonExisted = languageCopies.stream()
				.filter(languageCopy -> !languageCopy.exists())
				.map(LanguageCopyManager.LanguageCopy::getPath)
				.collect(Collectors.toList());
		// When every matching copy exists, the filtered list is returned without a second pass.
		if (nonExisted.isEmpty()) {
			return languageCopies;
		}

		LOGGER.warn("These content=\"{}\" is not existed, so it will not be requested for translation.", String.join(";", nonExisted));

		return languageCopies.stream()
				.filter(LanguageCopyManager.LanguageCopy::exists)
				.collect(Collectors.toList());
	}

}
