/*
 * Workflow step that waits until every uploaded translation object in the workflow's translation
 * projects has a readable status in the remote file API, then adds each file to the job with its
 * target locale. executeInternal returns the job UID, which the workflow engine hands back as the
 * key to each hasFinishedInternal poll and to handleResultInternal. When a poll finds all files
 * processed, it stores file URI and locale pairs in the work item metadata. handleResultInternal
 * reads those pairs back and adds each one to the job, so it relies on the final poll having
 * stored them first. The two API client factories and the metadata storage are OSGi references set
 * through the bind and unbind methods.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationObject;
import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowExternalProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.MetadataStorage;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that waits until all source files uploaded for translation have been processed by Dalverix
 * and adds them to an existing job
 */
@Service
@Component
public class AggregateIntoJobProcess extends ContextAwareWorkflowExternalProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateIntoJobProcess.class);
	/**
	 * Metadata key shared by hasFinishedInternal, which writes the pair array, and
	 * handleResultInternal, which reads it; both must use the same key.
	 */
	private static final String FILE_URI_LOCALES_PARAM = "fileUriLocales";

	@Reference
	private JobApiClientFactory jobApiClientFactory;
	@Reference
	private FileApiClientFactory fileApiClientFactory;
	@Reference
	private MetadataStorage metadataStorage;

	@Override
	public Serializable executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
		// The job UID becomes the external-process key; handleResultInternal casts it back to
		// String, so it must stay a String.
		return new JobWorkflowParameters(workItem).getJobUid();
	}

	@Override
	public boolean hasFinishedInternal(final Serializable key, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) {
		if (WorkflowUtil.isWorkflowAborted(workItem)) {
			LOGGER.debug("Stop waiting for files to process: the workflow has been aborted");
			return true;
		}

		// Paths come from the workflow data under "projects". With none, the loop has nothing to
		// check and the poll returns true with an empty array.
		String[] projectPaths = getProjectPaths(workItem);
		// Rebuilt on each poll, so only a poll in which every file passes stores a result.
		Collection<FileUriLocale> fileUriLocales = new ArrayList<FileUriLocale>();

		try {
			DalverixCloudConfig cloudConfig = getDalverixCloudConfig(workItem, workflowSession);
			FileApiClient client = fileApiClientFactory.createClient(cloudConfig);
			Collection<TranslationProject> projects = loadExistingProjects(workflowSession, projectPaths);
			Iterable<TranslationObject> translationObjects = allUploadedTranslationObjects(projects);
			for (TranslationObject translationObject : translationObjects) {

				String fileUri = translationObject.getId();
		
				if (fileProcessed(client, fileUri)) {
					// The target locale is looked up by file URI. A DalverixException thrown here
					// is handled by the catch below.
					String dalverixLocale = metadataStorage.getTargetLanguageByFileUri(fileUri);
					fileUriLocales.add(new FileUriLocale(fileUri, dalverixLocale));
				} else {
					return false;
				}

			}
		} catch (TranslationProjectException | WorkflowException e) {
			// Failures to load projects or the cloud config are treated as transient: the step
			// keeps polling.
			LOGGER.warn("Failed to load translation project:", e);
			return false;
		} catch (DalverixException e) {
			LOGGER.error("Failed to obtain data from metadata storage", e);
			// Terminate the workflow explicitly
			try {
				Workflow workflow = workflowSession.getWorkflow(workItem.getWorkflow().getId());
				workflowSession.terminateWorkflow(workflow);
			} catch (WorkflowException workflowException) {
				LOGGER.error("Error while terminating workflow manually", workflowException);
				return false;
			}
		}

		LOGGER.debug("All {} file(s) have been processed and will be added to the job {}", fileUriLocales.size(), key);
		// Stored as an array on this work item's metadata, where handleResultInternal reads it.
		workItem.getMetaDataMap().put(FILE_URI_LOCALES_PARAM, fileUriLocales.toArray(new FileUriLocale[fileUriLocales.size()]));
		return true;
	}

	/**
	 * Projects that cannot be found are logged and skipped, so they add no files. They are not
	 * treated as errors.
	 */
	private Collection<TranslationProject> loadExistingProjects(WorkflowSession workflowSession, String[] projectPaths) throws TranslationProjectException {
		Collection<TranslationProject> projects = Lists.newArrayListWithExpectedSize(projectPaths.length);
		TranslationProjectManager translationProjectManager = adaptTo(workflowSession, TranslationProjectManager.class);
		for (String projectPath : projectPaths) {
			TranslationProject project = translationProjectManager.getProject(workflowSession.adaptTo(ResourceResolver.class), projectPath);
			if (project != null) {
				projects.add(project);
			} else {
				LOGGER.warn("Translation project at {} can not be found", projectPath);
			}
		}

		return projects;
	}

	/**
	 * Lazily flattens projects into their jobs and then into the jobs' translation objects. The
	 * work happens while hasFinishedInternal iterates.
	 */
	private static Iterable<TranslationObject> allUploadedTranslationObjects(Iterable<TranslationProject> projects) {
		return FluentIterable.from(projects).transformAndConcat(new Function<TranslationProject, Iterable<? extends TranslationObject>>() {
			@Override
			public Iterable<? extends TranslationObject> apply(TranslationProject project) {
				return allUploadedTranslationObjects(project);
			}
		});
	}

	private static Iterable<TranslationObject> allUploadedTranslationObjects(TranslationProject project) {
		return FluentIterable.from(project.getTranslationJobs()).transformAndConcat(new Function<TranslationJob, Iterable<? extends TranslationObject>>() {
			@Override
			public Iterable<? extends TranslationObject> apply(TranslationJob job) {
				return job.getTranslationObjects();
			}
		}).filter(new Predicate<TranslationObject>() {
			@Override
			public boolean apply(TranslationObject input) {
				// The id is used as the file URI, so objects without one cannot be checked and are
				// left out.
				return input.getId() != null;
			}
		});
	}

	/**
	 * Only whether the call succeeds matters; the returned status is ignored. Any
	 * DalverixException counts as "not processed yet".
	 */
	private boolean fileProcessed(FileApiClient client, String fileUri) {
		try {
			client.getFileStatus(fileUri);
			return true;
		} catch (DalverixException e) {
			LOGGER.debug("File {} is not processed yet:", fileUri, e);
			return false;
		}
	}

	@Override
	public void handleResultInternal(Serializable key, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
		if (WorkflowUtil.isWorkflowAborted(workItem)) {
			LOGGER.info("Skip authorizing a job: the workflow has been terminated");
			return;
		}

		String jobUid = (String) key;
		FileUriLocale[] fileUriLocales = workItem.getMetaDataMap().get(FILE_URI_LOCALES_PARAM, new FileUriLocale[0]);

		DalverixCloudConfig cloudConfig = getDalverixCloudConfig(workItem, workflowSession);
		
		try (JobApiClient client = jobApiClientFactory.createClient(cloudConfig)) {
			for (FileUriLocale fileUriLocale : fileUriLocales) {
				client.addFileToJob(jobUid, fileUriLocale.getFileUri(), fileUriLocale.getLocale());
			}
		} catch(DalverixException e) {
			LOGGER.error("Failed to aggregate and authorize job {} in Dalverix: ", jobUid, e);
			throw new WorkflowException(e);
		}
	}

	/**
	 * Adapts the session's resource resolver rather than the session itself to get the requested
	 * service.
	 */
	private static <T> T adaptTo(WorkflowSession workflowSession, Class<T> adapterClass) {
		return workflowSession.adaptTo(ResourceResolver.class).adaptTo(adapterClass);
	}

	private static String[] getProjectPaths(WorkItem workItem) {
		return workItem.getWorkflowData().getMetaDataMap().get("projects", new String[0]);
	}

	/**
	 * Each unbind method clears its field only if it still holds the instance being unbound. This
	 * way, a replacement bound before the old one is released is kept.
	 */
	protected void bindJobApiClientFactory(JobApiClientFactory jobApiClientFactory) {
		this.jobApiClientFactory = jobApiClientFactory;
	}

	protected void unbindJobApiClientFactory(JobApiClientFactory factory) {
		if (jobApiClientFactory == factory) {
			jobApiClientFactory = null;
		}
	}

	protected void bindFileApiClientFactory(FileApiClientFactory fileApiClientFactory) {
		this.fileApiClientFactory = fileApiClientFactory;
	}

	protected void unbindFileApiClientFactory(FileApiClientFactory factory) {
		if (fileApiClientFactory == factory) {
			fileApiClientFactory = null;
		}
	}

	protected void bindMetadataStorage(MetadataStorage metadataStorage) {
		this.metadataStorage = metadataStorage;
	}

	protected void unbindMetadataStorage(MetadataStorage storage) {
		if (metadataStorage == storage) {
			metadataStorage = null;
		}
	}

	/**
	 * Serializable so an array of these can be stored in the work item metadata between the poll
	 * and handleResultInternal.
	 */
	static final class FileUriLocale implements Serializable {

		private final String fileUri;
		private final String locale;

		public FileUriLocale(String fileUri, String locale) {
			this.fileUri = fileUri;
			this.locale = locale;
		}

		public String getFileUri() {
			return fileUri;
		}

		public String getLocale() {
			return locale;
		}

	} 
}
