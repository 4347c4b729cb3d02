/*
 * Runs the shared steps that send a workflow payload to Dalverix translation. It first requires
 * both a Dalverix config and a translation-integration cloud config on the payload, with
 * auto-execute enabled. It then creates a Dalverix batch for the job and creates a translation
 * project folder through a service resource resolver. Next it hands a WcmWorkflows.Parameters
 * object to two hooks that subclasses supply: putCustomWorkflowParams must fill in the language
 * copies and source data, and updateLanguageCopy then acts on them. Finally the batch uid, start
 * time and project path are written to the workflow data's metadata.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.commons.jcr.JcrUtil;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationProjectCreateOptions;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClientFactory;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This process is responsible for following things:
 * - create dalverix batch with given translation jobUid with authorized/non-authorized status
 * - create AEM translation project folder and store properly batch in CRX repository
 */
@Component(componentAbstract = true)
public abstract class SendForTranslationProcess extends ContextAwareWorkflowProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(SendForTranslationProcess.class);

    /**
     * Format with two %s slots, filled with the job uid and then the project id; the underlying
     * error travels as the WorkflowException's cause rather than after the colon.
     */
    public static final String CREATE_BATCH_EXCEPTION_MESSAGE_FORMAT = "Error during creating batch for jobUid=\"%s\" projectId=\"%s\":";

    /**
     * These messages become WorkflowException text, one per failed precondition, so the failure
     * shows which check stopped the run.
     */
    public static final String NO_DALVERIX_CLOUD_CONFIG_FOUND_MESSAGE = "No Dalverix cloud config found for site";
    public static final String NO_TRANSLATION_INTEGRATION_CLOUD_CONFIG_FOUND_MESSAGE = "No Translation Integration cloud config found for site";
    public static final String FAILED_TO_CREATE_TRANSLATION_PROJECT_FOLDER_MESSAGE = "Failed to create translation project folder";
    public static final String AUTOEXECUTE_DISABLED_FOR_SITE_MESSAGE = "Auto-execute translation should be enabled for site";

    /**
     * Each reference carries both the Felix SCR and the OSGi DS annotation; the bind and unbind
     * methods below follow the Felix naming for these fields.
     */
    @Reference @org.osgi.service.component.annotations.Reference
    protected ResourceResolverFactory resolverFactory;

    @Reference @org.osgi.service.component.annotations.Reference
    protected TranslationProjectManager translationProjectManager;

    @Reference @org.osgi.service.component.annotations.Reference
    protected DalverixPlatformClientFactory dalverixPlatformClientFactory;

    /**
     * Order matters here. Both cloud configs and the auto-execute flag are checked before any
     * remote call, so a misconfigured site never gets a Dalverix batch. The batch is created
     * before the project folder, so a failure from the folder step onward happens after the batch
     * already exists.
     */
    @Override
    public void executeInternal(final WorkItem workItem,
                                final WorkflowSession workflowSession,
                                final MetaDataMap metaDataMap) throws WorkflowException {
        try {
            // getPayloadResource and cloudConfigLocator are inherited from
            // ContextAwareWorkflowProcess; JobWorkflowParameters is built from this work item and
            // supplies the job settings used below.
            Resource resource = getPayloadResource(workItem, workflowSession);
            JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);

            // The result is discarded. Only the presence of a Dalverix config on the resource is
            // enforced, because the config actually used for the batch comes from
            // getDalverixCloudConfig.
            getMandatoryCloudConfig(resource, DalverixCloudConfig.class, NO_DALVERIX_CLOUD_CONFIG_FOUND_MESSAGE);
            // Unlike the Dalverix config, this result is kept, because its auto-execute flag gates
            // the whole run.
            MachineTranslationCloudConfig tiCloudConfig = getMandatoryCloudConfig(resource,
                    MachineTranslationCloudConfig.class,
                    NO_TRANSLATION_INTEGRATION_CLOUD_CONFIG_FOUND_MESSAGE);

            if (!tiCloudConfig.isAutoExecuteTranslationWorkflowForSites()) {
                LOGGER.error("Failed to start translation for resource {}: auto-execution is disabled", resource.getPath());
                throw new WorkflowException(AUTOEXECUTE_DISABLED_FOR_SITE_MESSAGE);
            }

            // Trimmed once here and reused both as a title fallback and as the source page title
            // on the parameters; StringUtils.trim keeps null as null.
            String payloadTitle = StringUtils.trim(WorkflowUtil.getPayloadTitle(resource));
            // Title priority is the job name if present, else the trimmed payload title if
            // non-null, else the resource's node name. For example, no job name and a payload
            // title of " Home " gives "Home"; an empty payload title is not null, so it wins over
            // the node name.
            String title = workflowParameters.getJobName().map(Optional::of)
                    .orElse(Optional.ofNullable(payloadTitle))
                    .orElse(resource.getName());
            String jobUid = workflowParameters.getJobUid();
            String sourceLocaleCode = workflowParameters.getConfigSourceLocaleCode();

            DalverixCloudConfig sourceCloudConfig = getDalverixCloudConfig(workItem, workflowSession);
            // shouldAuthorizeJob decides whether the batch is created authorized, and the same
            // flag later sets autoAuthorize on the project options.
            String batchUid = createBatch(jobUid, workflowParameters.shouldAuthorizeJob(), sourceCloudConfig);

            String folderPath;
            ResourceResolver projectManagerResourceResolver = null;

            try {
                // An empty authentication map requests the bundle's default service user. This
                // resolver serves only folder creation and is closed in the finally block; later
                // steps use the workflow session's resolver.
                projectManagerResourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());
                TranslationProjectCreateOptions options = TranslationProjectCreateOptions.builder()
                    .title(StringUtils.trim(title))
                    .jobUid(jobUid)
                    .batchUid(batchUid)
                    .configSourceLocaleCode(sourceLocaleCode)
                    .userId(workflowParameters.getLoggedUser())
                    .projectUid(workflowParameters.getProjectUid())
                    .pseudo(workflowParameters.isPseudo())
                    .autoAuthorize(workflowParameters.shouldAuthorizeJob())
                    .customFields(workflowParameters.getCustomFieldsJson())
                    .dalverixTriggerSource(workflowParameters.getDalverixTriggerSource())
                    .dalverixLastSeenPublishedAt(workflowParameters.getDalverixLastSeenPublishedAt())
                    .build();
                // The returned folder path feeds both the project title and the stored project
                // metadata; a TranslationProjectException here becomes the folder-creation
                // WorkflowException in the outer catch.
                folderPath = translationProjectManager.createProjectFolder(projectManagerResourceResolver, options);
            } finally {
                // The null check covers a login failure, where no resolver was obtained; isLive
                // avoids closing a resolver that is already closed.
                if (projectManagerResourceResolver != null && projectManagerResourceResolver.isLive()) {
                    projectManagerResourceResolver.close();
                }
            }

            // The project title is the last path segment, e.g. "/content/projects/site/job" gives
            // "job". If the path is null, empty or has no slash, the title is instead turned into
            // a valid JCR node name.
            String projectTitle = StringUtils.isNotEmpty(folderPath) && folderPath.contains("/") ?
                    folderPath.substring(folderPath.lastIndexOf("/") + 1) :
                    JcrUtil.createValidName(title);

            // Language copy lookup and the copy update run with the workflow session's own
            // resolver, not the service resolver closed above.
            ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);

            WcmWorkflows.Parameters parameters = new WcmWorkflows.Parameters();
            parameters.setTitle(projectTitle);
            parameters.setFolderPath(folderPath);
            parameters.setSourcePageTitle(payloadTitle);
            // The subclass hook fills in language copies and source data; only the language copies
            // are checked here, before updateLanguageCopy acts on the same parameters.
            putCustomWorkflowParams(parameters, resourceResolver, workItem);

            // An empty list means no language copy passed the subclass's filters; the batch and
            // project folder already exist at this point.
            if (parameters.getLanguageCopies().isEmpty()) {
                LOGGER.error("There are no language copies available for translation");
                throw new WorkflowException("There are no language copies available for translation");
            }

            updateLanguageCopy(workflowSession, parameters);

            // Written only after every earlier step succeeded, so these keys exist on the workflow
            // data only for a completed run: batch uid, start time in epoch milliseconds, and the
            // folder path joined with the project title.
            workItem.getWorkflowData().getMetaDataMap().put("batchUid", batchUid);
            workItem.getWorkflowData().getMetaDataMap().put("startTime", System.currentTimeMillis());
            workItem.getWorkflowData().getMetaDataMap().put("project", folderPath + "/" + projectTitle);
        } catch (TranslationProjectException | LoginException e) {
            // WorkflowExceptions thrown inside the try are not in this multi-catch and propagate
            // unchanged; only login and project failures are rewrapped with the folder-creation
            // message.
            LOGGER.error("Failed to create translation project folder: ", e);
            throw new WorkflowException(FAILED_TO_CREATE_TRANSLATION_PROJECT_FOLDER_MESSAGE, e);
        }
    }

    /**
     * Looks up a config of the given type applied to the resource via the inherited
     * cloudConfigLocator and returns it. When none is found, it logs the page path with the type's
     * simple name and throws a WorkflowException carrying the caller's message.
     */
    private <T> T getMandatoryCloudConfig(final Resource
                                                      resource, final Class<T> cloudConfigClass,
                                          final String errorMessage) throws WorkflowException {

        T translationCloudConfig = cloudConfigLocator.getCloudConfigAppliedOnResource(resource, cloudConfigClass);

        if (translationCloudConfig == null) {
            LOGGER.error("Failed to start translation for page path=\"{}\": no cloud config of type \"{}\" found",
                    resource.getPath(), cloudConfigClass.getSimpleName());
            throw new WorkflowException(errorMessage);
        }

        return translationCloudConfig;
    }

    // the batch is created for non-authorized jobs as well
    private String createBatch(final String jobUid,
                               final boolean authorize,
                               final DalverixCloudConfig dalverixCloudConfig) throws WorkflowException {
        // The outer try also covers creating and closing the client, so failures there are
        // reported like a failure of the request itself.
        try {
            try (DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(dalverixCloudConfig)) {
                // Returns the uid of the new batch under the cloud config's project id;
                // try-with-resources closes the client whether or not the call succeeds.
                String batchUid = platformClient.createBatch(dalverixCloudConfig.getProjectId(), jobUid, authorize);
                LOGGER.info("Created {} batch with batchUid=\"{}\" for jobUid =\"{}\" projectId=\"{}\"",
                        (authorize ? "authorized" : "non-authorized"), batchUid, jobUid, dalverixCloudConfig.getProjectId());
                return batchUid;
            }
        } catch (RestApiRuntimeException e) {
            // Remote API failures get a message naming the job and project; the exception is the
            // last logger argument, so SLF4J logs its stack trace.
            LOGGER.error("Error during creating batch for jobUid =\"{}\" projectId=\"{}\"", jobUid, dalverixCloudConfig.getProjectId(), e);
            throw new WorkflowException(String.format(CREATE_BATCH_EXCEPTION_MESSAGE_FORMAT, jobUid, dalverixCloudConfig.getProjectId()), e);
        } catch (Exception e) {
            // Any other failure, including one from creating the client, is wrapped without a
            // custom message.
            LOGGER.error("General error on create batch request for jobUid=\"{}\".", jobUid, e);
            throw new WorkflowException(e);
        }
    }

    /**
     * Called only once the language copies are known to be non-empty, with parameters that already
     * hold the folder path and project title.
     */
    protected abstract void updateLanguageCopy(final WorkflowSession workflowSession, WcmWorkflows.Parameters parameters)
            throws WorkflowException;

    /**
     * Must populate the language copies on the parameters, because executeInternal fails right
     * after if that list is empty.
     */
    protected abstract void putCustomWorkflowParams(WcmWorkflows.Parameters parameters, ResourceResolver resourceResolver, WorkItem workItem);

    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    /**
     * Clears the field only when the service being unbound is the one held, so a replacement bound
     * before the old one is released is kept.
     */
    protected void unbindResolverFactory(final ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }

    protected void bindTranslationProjectManager(final TranslationProjectManager translationProjectManager) {
        this.translationProjectManager = translationProjectManager;
    }

    protected void unbindTranslationProjectManager(final TranslationProjectManager manager) {
        if (translationProjectManager == manager) {
            translationProjectManager = null;
        }
    }

    protected void bindDalverixPlatformClientFactory(final DalverixPlatformClientFactory dalverixPlatformClientFactory) {
        this.dalverixPlatformClientFactory = dalverixPlatformClientFactory;
    }

    protected void unbindDalverixPlatformClientFactory(final DalverixPlatformClientFactory factory) {
        if (dalverixPlatformClientFactory == factory) {
            dalverixPlatformClientFactory = null;
        }
    }
}
