/*
 * Runs a translation step for a workflow payload page in three phases that share state through the
 * work item's metadata. executeInternal requires both a machine-translation and a Dalverix cloud
 * config for the page and stops early if auto-execution is off. It then creates one Dalverix batch
 * and, for each language copy whose locale is among the job's target locales, one translation
 * project, storing the project paths under PROJECTS_OUTPUT_PARAM. hasFinishedInternal reports true
 * only once every stored path is found by a repository query. handleResultInternal reads the same
 * paths and hands each project to a WCM workflow that updates or creates the matching language
 * copy.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.translation.api.TranslationConstants;
import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.wcm.api.Page;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowExternalProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClientFactory;
import com.dalverix.api.external.client.exception.RestApiRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates translation project(s).
 */
@Service
@Component
public class SendForTranslationExternalProcess extends ContextAwareWorkflowExternalProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(SendForTranslationExternalProcess.class);

    /**
     * Metadata key for the String[] of project paths; executeInternal writes it and both later
     * phases read it with an empty-array default.
     */
    static final String PROJECTS_OUTPUT_PARAM = "projects";

    /**
     * Used only by createBatch, which builds a fresh platform client from the Dalverix cloud
     * config on each call.
     */
    @Reference
    private DalverixPlatformClientFactory dalverixPlatformClientFactory;

    /**
     * Supplies the payload page's source language and its language copies, in both executeInternal
     * and handleResultInternal.
     */
    @Reference
    private LanguageCopyManager languageCopyManager;

    /**
     * Receives each project in handleResultInternal, which starts either an update or a create of
     * the language copy.
     */
    @Reference
    private WcmWorkflows wcmWorkflows;

    /**
     * A missing cloud config or disabled auto-execution throws before a batch exists, but a batch
     * failure or project failure leaves earlier work in place. The returned random UUID carries no
     * data, because the later phases read the work item's metadata instead.
     */
    @Override
    public Serializable executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
        final ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);

        final Page payloadPage = getPayloadPage(workItem, workflowSession);

        // Wraps the work item so the job name, job uid, authorize flag, target locale codes and
        // deep flag are all read from it.
        JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);
        // The translation config is looked up first, so when both configs are missing its message
        // is the one thrown.
        final MachineTranslationCloudConfig translationCloudConfig =
                getMandatoryCloudConfig(payloadPage, MachineTranslationCloudConfig.class, "No Translation Integration cloud config found for site");
        final DalverixCloudConfig dalverixCloudConfig =
                getMandatoryCloudConfig(payloadPage, DalverixCloudConfig.class, "No Dalverix cloud config found for site");

        // Checked before the batch is created, so nothing is sent to Dalverix when auto-execution
        // is off.
        if (!translationCloudConfig.isAutoExecuteTranslationWorkflowForSites()) {
            LOGGER.error("Failed to start translation for page {}: auto-execution is disabled",
                    payloadPage.getPath());
            throw new WorkflowException("Auto-execute translation should be enabled for site");
        }

        // Falls back from the job name to the page title to the page name; with no job name and a
        // null title on page "about", the title is "about".
        String title = workflowParameters.
                getJobName().
                or(Optional.fromNullable(payloadPage.getTitle())).
                or(payloadPage.getName());

        final Language sourceLanguage = languageCopyManager.getLanguage(resourceResolver, payloadPage.getPath());

        //Creating single batch for all projects
        String batchUid = createBatch(workflowParameters.getJobUid(), workflowParameters.shouldAuthorizeJob(), dalverixCloudConfig);

        // Only copies whose locale code is in the target set remain; if none match, the loop below
        // runs zero times and an empty array is stored.
        final FluentIterable<LanguageCopyManager.LanguageCopy> languageCopies =
                getLanguageCopies(resourceResolver, payloadPage.getPath()).
                        filter(WorkflowUtil.byLocaleCode(Predicates.in(workflowParameters.getTargetLocaleCodes()))); // TODO: filter by device?

        final Collection<String> projectPaths = new ArrayList<>();
        // Every project is created in the same batch and shares the same base title, differing
        // only in the target language suffix.
        for (LanguageCopyManager.LanguageCopy languageCopy : languageCopies) {
            TranslationProject createdProject = createTranslationProject(resourceResolver, batchUid,
                                                                         title, sourceLanguage, languageCopy, dalverixCloudConfig);

            LOGGER.info("Created translation project \"{}\" for {} at \"{}\"",
                    createdProject.getTitle(),
                    createdProject.getTargetLanguage(),
                    createdProject.getPath());
            projectPaths.add(createdProject.getPath());
        }

        // The batch uid is stored in the workflow data next to the project paths.
        workItem.getWorkflowData().getMetaDataMap().put("batchUid", batchUid);

        // Stored as a String[] because both hasFinishedInternal and handleResultInternal cast the
        // value back to String[].
        workItem.getWorkflowData().getMetaDataMap().put(PROJECTS_OUTPUT_PARAM, projectPaths.toArray(new String[projectPaths.size()]));

        return UUID.randomUUID();
    }
  /**
   * Looks the config up for the page through cloudConfigLocator; a null result is logged with the
   * config's simple class name and turned into a WorkflowException carrying the caller's message.
   */
  private <T> T getMandatoryCloudConfig(Page page, final Class<T> cloudConfigClass, final String errorMessage) throws WorkflowException {
		final T translationCloudConfig = cloudConfigLocator.getCloudConfig(page, cloudConfigClass);
		if (translationCloudConfig == null)
		{
			LOGGER.error("Failed to start translation for page path=\"{}\": no cloud config of type \"{}\" found", page.getPath(), cloudConfigClass.getSimpleName());
			throw new WorkflowException(errorMessage);
		}
		return translationCloudConfig;
	}

    /**
     * Wraps the manager's result in a FluentIterable so executeInternal can filter it by locale.
     */
    private FluentIterable<LanguageCopyManager.LanguageCopy> getLanguageCopies(ResourceResolver resourceResolver, String pagePath) {
        final Iterable<LanguageCopyManager.LanguageCopy> languageCopies =
                languageCopyManager.findLanguageCopies(resourceResolver, pagePath);
        return FluentIterable.from(languageCopies);
    }

    /**
     * Builds one project per language copy; only TranslationProjectException is converted to a
     * WorkflowException, so other exceptions propagate unchanged.
     */
    private TranslationProject createTranslationProject(final ResourceResolver resourceResolver, String batchUid, final String title, final Language sourceLanguage,
	                                                    LanguageCopyManager.LanguageCopy languageCopy, DalverixCloudConfig cloudConfig) throws WorkflowException {
		final Language targetLanguage = languageCopy.getLanguage();
        try {
            TranslationProjectManager translationProjectManager =
                    resourceResolver.adaptTo(TranslationProjectManager.class);
            // For base title "Home" and a target whose display name is "German", the project title
            // is "Home - German".
            final String projectTitle = title + " - " + targetLanguage.getDisplayName();
            TranslationProject project = translationProjectManager.
                    createProject(projectTitle, batchUid, "dalverix-auto");

            project.setDescription("Automatically created by Dalverix");
            project.setContentCategory("general"); // TODO: manage?

	        // An existing copy uses the source language already resolved for the payload page;
	        // otherwise the source code is parsed with LanguageUtil.getLocale and rebuilt through
	        // Language.forCode, and a null locale passes null to forCode.
	        if (languageCopy.exists())
	        {
		        project.setSourceLanguage(sourceLanguage);
	        }
	        else { // need to create language copy first, figure out its language
		        final String code = Objects.toString(LanguageUtil.getLocale(sourceLanguage.getCode()), null);
		        project.setSourceLanguage(Language.forCode(code));
	        }
            project.setTargetLanguage(targetLanguage);
            // Projects are fixed to human translation by the "dalverix" provider and are not
            // auto-authorized.
            project.setTranslationMethod(TranslationConstants.TranslationMethod.HUMAN_TRANSLATION);
            project.setTranslationProvider("dalverix");
            project.setTranslationCloudConfigPath("");
            project.setTranslationCloudConfigName("");
            project.setAutoAuthorize(false);

			// When the Dalverix config lives under a configuration's translation cloud-config
			// folder, the part before that folder is kept as the project's CQ conf, e.g.
			// "/conf/site/settings/cloudconfigs/translation/dalverix" gives "/conf/site". The
			// first match is used, and other paths leave CQ conf unset.
			if (cloudConfig.getPath().contains("/settings/cloudconfigs/translation"))//Preserve CQ Conf reference
				project.setCqConf(cloudConfig.getPath().substring(0, cloudConfig.getPath().indexOf("/settings/cloudconfigs/translation")));
	        return project;
        }
        catch (TranslationProjectException e) {
            LOGGER.error("Failed to create translation project: ", e);
            throw new WorkflowException("Failed to create translation project", e);
        }
    }

    /**
     * The batch belongs to the project id from the Dalverix config; a RestApiRuntimeException is
     * logged and rethrown as a WorkflowException naming the job uid and project id.
     */
    private String createBatch(String jobUid, boolean authorizeJob, DalverixCloudConfig dalverixCloudConfig) throws WorkflowException {
        DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(dalverixCloudConfig);
        try {
            String batchUid = platformClient.createBatch(dalverixCloudConfig.getProjectId(), jobUid, authorizeJob);
            LOGGER.debug("Created batch with batchUid=\"{}\" for jobUid =\"{}\" projectId=\"{}\"", batchUid,
                                                                                                  jobUid,
                                                                                                  dalverixCloudConfig.getProjectId());
            return batchUid;
        } catch (RestApiRuntimeException e) {
            LOGGER.error("Error during creating batch for jobUid =\"{}\" projectId=\"{}\"", jobUid,
                                                                                             dalverixCloudConfig.getProjectId(),
                         e);
            throw new WorkflowException(String.format("Error during creating batch for jobUid=\"%s\" projectId=\"%s\":",
                                                      jobUid,
                                                      dalverixCloudConfig.getProjectId()), e);
        }
    }

    /**
     * Checks paths in stored order and returns false at the first one not found; with no stored
     * paths the loop is skipped and the result is true.
     */
    @Override
    public boolean hasFinishedInternal(Serializable context, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) {
        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);

        final String[] projectsPaths = (String[])workItem.getWorkflowData().getMetaDataMap().get(PROJECTS_OUTPUT_PARAM, new String[0]);

        for (String projectsPath : projectsPaths) {
            boolean exist = isProjectCanBeFound(resourceResolver, projectsPath);
            if (!exist) {
                LOGGER.debug("Project at path=\"{}\" is not yet available", projectsPath);
                return false;
            }
        }

        LOGGER.debug("All {} projects are ready", projectsPaths.length);
        return true;
    }

    /**
     * Returns true when the JCR-SQL2 query over cq:Project nodes yields at least one match; a path
     * such as "/p/o'neil" is sent as '/p/o''neil'.
     */
    private boolean isProjectCanBeFound(ResourceResolver resourceResolver, String projectsPath) {
        // escape single quotes so the path stays a string literal in the query
        String query = String.format("SELECT * FROM [cq:Project] AS s WHERE s.[jcr:path] like '%s'", projectsPath.replace("'", "''"));
        Iterator<Resource> resources = resourceResolver.findResources(query, "JCR-SQL2");

        return resources.hasNext();
    }

    /**
     * Re-reads the payload page and its language copies and looks up each stored project again by
     * path, so it relies on executeInternal having stored the paths.
     */
    @Override
    public void handleResultInternal(Serializable context, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
        final Page payloadPage = getPayloadPage(workItem, workflowSession);
        JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);

        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        TranslationProjectManager translationProjectManager = resourceResolver.adaptTo(TranslationProjectManager.class);

        final String[] projectPaths = (String[])workItem.getWorkflowData().getMetaDataMap().get(PROJECTS_OUTPUT_PARAM, new String[0]);

        // Guava's uniqueIndex throws IllegalArgumentException if two language copies share a
        // language, so each language must map to exactly one copy.
        final Map<Language, LanguageCopyManager.LanguageCopy> languageCopiesByLocale = FluentIterable.from(languageCopyManager.findLanguageCopies(resourceResolver, payloadPage.getPath())).
                uniqueIndex(WorkflowUtil.languageOfLanguageCopy());

        for (String projectPath : projectPaths) {
            final TranslationProject project = translationProjectManager.getProject(projectPath);

            // The project's target language selects the copy that is handed to the WCM workflow.
            LanguageCopyManager.LanguageCopy languageCopy = languageCopiesByLocale.get(project.getTargetLanguage());

            // Each project gets its own parameter object carrying the job's deep flag and the
            // payload page's title.
            WcmWorkflows.Parameters parameters = new WcmWorkflows.Parameters(project);
            parameters.setDeep(workflowParameters.isDeep());
            parameters.setSourcePageTitle(payloadPage.getTitle());

            // An existing copy is updated at its own path, while a missing one is created from the
            // payload page's path.
            if (languageCopy.exists()) {
                wcmWorkflows.updateLanguageCopy(workflowSession, languageCopy.getPath(), parameters);
            } else {
                wcmWorkflows.createLanguageCopy(workflowSession, payloadPage.getPath(), parameters);
            }
        }

        LOGGER.info("Delegated translation of {} projects to WCM workflows", projectPaths.length);
    }

	/**
	 * Setter used by the component framework to inject the client factory.
	 */
	protected void bindDalverixPlatformClientFactory(DalverixPlatformClientFactory dalverixPlatformClientFactory) {
		this.dalverixPlatformClientFactory = dalverixPlatformClientFactory;
	}

	/**
	 * Clears the field only when the given instance is the one currently held, so unbinding a
	 * replaced service does not remove its successor; the two pairs below follow the same rule.
	 */
	protected void unbindDalverixPlatformClientFactory(DalverixPlatformClientFactory dalverixPlatformClientFactory) {
		if (this.dalverixPlatformClientFactory == dalverixPlatformClientFactory) {
			this.dalverixPlatformClientFactory = null;
		}
	}

	protected void bindLanguageCopyManager(LanguageCopyManager languageCopyManager) {
		this.languageCopyManager = languageCopyManager;
	}

	protected void unbindLanguageCopyManager(LanguageCopyManager languageCopyManager) {
		if (this.languageCopyManager == languageCopyManager) {
			this.languageCopyManager = null;
		}
	}

	protected void bindWcmWorkflows(WcmWorkflows wcmWorkflows) {
		this.wcmWorkflows = wcmWorkflows;
	}

	protected void unbindWcmWorkflows(WcmWorkflows wcmWorkflows) {
		if (this.wcmWorkflows == wcmWorkflows) {
			this.wcmWorkflows = null;
		}
	}
}
