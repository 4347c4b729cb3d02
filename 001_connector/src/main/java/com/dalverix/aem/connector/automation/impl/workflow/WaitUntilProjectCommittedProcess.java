/*
 * Polls until the translation projects created for a workflow item have every translation object
 * committed, then records how many objects were committed. executeInternal only returns a random
 * key, and hasFinishedInternal is the polled check. That check stops on abort, on timeout counted
 * from the "startTime" metadata, on a failure message in any AEM translation workflow, or once
 * each project card in the project's parent folder reports committed content. On the way it adds
 * the requesting user and the dalverix-projects-owners group to project role groups. It starts
 * DRAFT jobs on AEM 6.4 releases below 6.4.8, and for pseudo projects it syncs jobs on the
 * component's thread pool and may cancel the remote job. handleResultInternal then writes the
 * committed count into the workflow metadata.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.license.ProductInfoProvider;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationObject;
import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationProjectResourceManager;
import com.dalverix.aem.connector.automation.impl.wcm.workflow.TranslationWorkflow;
import com.dalverix.aem.connector.automation.impl.wcm.workflow.TranslationWorkflowManager;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowExternalProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.PseudoContentDownloadManager;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.sync.SyncTranslationInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This process is responsible for monitoring whether project content has been committed for translation.
 * Polling stops once the configured polling period is exceeded.
 *
 */
@Service
@Component
public class WaitUntilProjectCommittedProcess extends ContextAwareWorkflowExternalProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaitUntilProjectCommittedProcess.class);
    /**
     * Statuses from COMMITTED_FOR_TRANSLATION onward that polling accepts.
     */
    private static final Set<TranslationStatus> COMMITTED_STATUSES = EnumSet.of(TranslationStatus.COMMITTED_FOR_TRANSLATION,
            TranslationStatus.TRANSLATION_IN_PROGRESS, TranslationStatus.TRANSLATED, TranslationStatus.READY_FOR_REVIEW,
            TranslationStatus.APPROVED);
    /**
     * Authorizable id of the group that addLoggedUserToProjectRoleGroups adds to each project's
     * observer and owner role groups, next to the logged user.
     */
    public static final String DALVERIX_PROJECTS_OWNERS = "dalverix-projects-owners";

    @Reference
    private WcmWorkflows wcmWorkflows;
    @Reference
    private ProductInfoProvider productInfoProvider;
    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    private TranslationProjectManager translationProjectManager;
    @Reference
    private PseudoContentDownloadManager pseudoContentDownloadManager;
    @Reference
    private JobApiClientFactory clientFactory;
    @Reference
    private TranslationWorkflowManager translationWorkflowManager;
    @Reference
    private SyncTranslationInvoker syncTranslationInvoker;

    /**
     * Pool for the asynchronous pseudo-project job syncs started in projectUploadComplete; it is
     * created in activate and shut down in deactivate, so it exists only while the component is
     * active.
     */
    private ExecutorService threadPool;
    @Activate
    public void activate(Map<String, Object> properties) {
        // A cached pool creates threads on demand and reuses idle ones, so the number of
        // concurrent pseudo syncs is not capped here.
        threadPool = Executors.newCachedThreadPool();
    }

    @Deactivate
    public void deactivate() {
        try {
            // shutdown lets tasks already submitted run to completion, and awaitTermination waits
            // at most 10 seconds. Tasks still running after that are not interrupted, because
            // shutdownNow is never called.
            threadPool.shutdown();
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to shutdown thread pool for pseudo translation delivery actions", e);
        }
    }

    /**
     * The returned key is a fresh random UUID. hasFinishedInternal and handleResultInternal never
     * read it, and all the state they use comes from the work item metadata and the repository.
     */
    @Override
    public Serializable executeInternal(final WorkItem workItem,
                                        final WorkflowSession workflowSession,
                                        final MetaDataMap metaDataMap) throws WorkflowException {

        return UUID.randomUUID();
    }

    /**
     * Returns true to end polling and false to poll again. Abort, timeout and a failed AEM
     * workflow end polling without any check of content. A missing folder, projects that have no
     * jobs yet, or too few jobs keep it polling. Otherwise the result is the AND of
     * addUserToGroupAndFinish over every project card in the folder.
     */
    @Override
    public boolean hasFinishedInternal(final Serializable key,
                                       final WorkItem workItem,
                                       final WorkflowSession workflowSession,
                                       final MetaDataMap metaDataMap) {
        LOGGER.trace("Checking if the translation project content has been uploaded");

        if (WorkflowUtil.isWorkflowAborted(workItem)) {
            LOGGER.debug("Stop waiting for project to be committed: the workflow has been aborted");
            return true;
        }

        // Strict comparison in whole minutes. With a limit of 20, polling ends only once 21 full
        // minutes have passed since "startTime".
        if (getMinutesAfterStartProcess(workItem) > translationProjectManager.getPollingUploadComplete()) {
            LOGGER.warn("Polling period is exceeded.");
            return true;
        }

        // The "project" metadata holds one project path, and its parent folder holds all sibling
        // projects of the batch. For example, "/a/b/p1" gives the folder "/a/b", whose project
        // cards are all checked.
        String projectFolderPath = StringUtils.substringBeforeLast(getProjectPath(workItem), "/");
        if(areAemWorkflowsFailed(projectFolderPath)) {
            return true;
        }

        // Reads go through the workflow session's resolver. The group changes and the failure
        // check elsewhere use separate service resolvers.
        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        Resource projectFolderPathResource = resourceResolver.getResource(projectFolderPath);
        if (projectFolderPathResource == null) {
            LOGGER.warn("Couldn't process a translation project because folder=\"{}\" haven't been created yet.", projectFolderPath);
            return false;
        }

        if (!targetLocalesCountMatchJobs(projectFolderPathResource, resourceResolver, workItem)) {
            return false;
        }

        boolean result = true;
        boolean empty = true;
        for (Resource projectResource : projectFolderPathResource.getChildren()) {
            if (!isProjectCard(projectResource)) {
                continue;
            }
            empty = false;
            String projectPath = projectResource.getPath();
            // The call is placed before "&& result" so that every project card is still processed,
            // and gets its groups and job start, even after an earlier card returned false.
            result = addUserToGroupAndFinish(projectPath, resourceResolver, workItem, workflowSession) && result;
        }
        if (empty) {
            LOGGER.warn("No translation projects found in folder=\"{}\".", projectFolderPath);
            return false;
        }

        return result;
    }

    /**
     * Every project card child must resolve to a project that already has at least one job, and the summed job
     * count must reach the number of target locales. For example, projects with 1 and 2 jobs give
     * 3, which passes for 3 or 2 locales and fails for 4. An empty locale list passes once each
     * project has a job.
     */
    private boolean targetLocalesCountMatchJobs(Resource projectFolderPathResource, ResourceResolver resourceResolver, WorkItem workItem) {
        /*
         * If target locales count doesn't match jobs then it seems project is not created, yet.
         */
        int jobCount = 0;
        for (Resource projectResource : projectFolderPathResource.getChildren()) {
            if (!isProjectCard(projectResource)) {
                continue;
            }
            String projectPath = projectResource.getPath();
            // Projects are resolved again here and in addUserToGroupAndFinish. A card whose
            // project cannot be resolved yet blocks the whole folder for this poll.
            TranslationProject project = translationProjectManager.getProject(resourceResolver, projectPath);
            if (project == null) {
                LOGGER.warn("Could not find project path=\"{}\" for jobUid=\"{}\", batchUid=\"{}\" and target locales=\"{}\"",
                        projectPath, getJobUid(workItem), getBatchUid(workItem), Arrays.toString(getTargetLocales(workItem)));
                return false;
            }

            if (project.getTranslationJobs().isEmpty()) {
                LOGGER.warn("No translation jobs found in the project path=\"{}\", jobUid=\"{}\", batchUid=\"{}\" yet",
                        project.getPath(), getJobUid(workItem), getBatchUid(workItem));
                return false;
            }

            jobCount += project.getTranslationJobs().size();
        }

        int targetLocalesCount = getTargetLocales(workItem).length;
        // Uses < rather than !=, so more jobs than locales pass. The target locales come from
        // "targetLocaleCodes", which defaults to an empty array when absent.
        if (jobCount < targetLocalesCount) {
            LOGGER.debug("Translation jobsCount=\"{}\" doesn't match to targetLocalesCount=\"{}\". Project path=\"{}\"",
                    jobCount, targetLocalesCount, projectFolderPathResource.getPath());
            return false;
        }

        return true;
    }

    /**
     * Ensures the logged user can see the project, then delegates the commit check to
     * projectUploadComplete. A blank path or a project that cannot be resolved returns false, so
     * the caller keeps polling.
     */
    private boolean addUserToGroupAndFinish(String projectPath, ResourceResolver resourceResolver, WorkItem workItem, WorkflowSession workflowSession) {
        LOGGER.trace("Adding requester to Observers and Owners groups for project=\"{}\"", projectPath);

        if (StringUtils.isEmpty(projectPath)) {
            LOGGER.warn("No project path are found for jobUid=\"{}\", batchUid=\"{}\" and target locales=\"{}\"",
                    getJobUid(workItem), getBatchUid(workItem), Arrays.toString(getTargetLocales(workItem)));
            return false;
        }

        TranslationProject project = translationProjectManager.getProject(resourceResolver, projectPath);
        if (project == null) {
            LOGGER.warn("Could not find project path=\"{}\" for jobUid=\"{}\", batchUid=\"{}\" and target locales=\"{}\"",
                    projectPath, getJobUid(workItem), getBatchUid(workItem), Arrays.toString(getTargetLocales(workItem)));
            return false;
        }

        /*
         * Add logged user to the project's observer and owner groups if he currently is a member of neither.
         */
        try {
            UserManager userManager = resourceResolver.adaptTo(UserManager.class);
            String loggedUserName = getLoggedUserName(workItem);
            String roleObserverGroupName = project.getRoleObserver();
            String roleOwnerGroupName = project.getRoleOwner();
            if (StringUtils.isNotBlank(loggedUserName)) {
                // An unknown user only gets a warning. The group step is skipped, but the commit
                // check below still runs.
                if (userManager.getAuthorizable(loggedUserName) != null) {
                    boolean userIsObserver = isUserInGroup(userManager, roleObserverGroupName, loggedUserName);
                    boolean userIsOwner = isUserInGroup(userManager, roleOwnerGroupName, loggedUserName);
                    // Groups are only added when the user is in neither role group. A user already
                    // in one group is not added to the other, and the dalverix-projects-owners
                    // group is then not added either.
                    if (!userIsObserver && !userIsOwner) {
                        addLoggedUserToProjectRoleGroups(workItem, project);
                    } else {
                        LOGGER.trace("Don't need to add user=\"{}\" to groups \"{}\" and \"{}\" for project=\"{}\", userIsObserver=\"{}\", userIsOwner=\"{}\".",
                                loggedUserName, roleObserverGroupName, roleOwnerGroupName, projectPath, userIsObserver, userIsOwner);
                    }
                } else {
                    LOGGER.warn("Couldn't find user=\"{}\". The user was not added to Owners and Observers for project=\"{}\"",
                            loggedUserName, projectPath);
                }
            } else {
                LOGGER.warn("\"loggedUser\" workflow parameter is missed, project=\"{}\"",
                        projectPath);
            }
        } catch (RepositoryException ex) {
            // Failure to read group membership is logged only. It never changes the return value,
            // which comes solely from projectUploadComplete.
            LOGGER.warn("Can't verify users in project role groups path=\"{}\", jobUid=\"{}\", batchUid=\"{}\"",
                    project.getPath(), getJobUid(workItem), getBatchUid(workItem));
        }

        return projectUploadComplete(project, workflowSession, workItem);
    }

    /**
     * Returns true if any AEM translation workflow under the given folder carries a non-blank
     * failure message, which makes the caller stop polling. Login or lookup errors are logged and
     * yield false, so polling continues. The service resolver is closed on every path.
     */
    private boolean areAemWorkflowsFailed(String projectPath) {
        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());
            List<TranslationWorkflow> workflows = translationWorkflowManager.getAEMTranslationWorkflows(projectPath, resourceResolver);
            for (TranslationWorkflow workflow : workflows) {
                if(StringUtils.isNotBlank(workflow.getFailureMessage())) {
                    LOGGER.error("AEM workflowPath=\"{}\" has been failed with message=\"{}\" and stacktrace=\"{}\"", workflow.getPath(), workflow.getFailureMessage(), workflow.getFailureStack());
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to check AEM Workflows for projectPath={}", projectPath, e);
        } finally {
            if(resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }

        return false;
    }

    /**
     * Returns true only when every job has objects and every object is SUBMITTED or in
     * COMMITTED_STATUSES. One job that is empty or not yet committed returns false, which leaves
     * any pseudo syncs already handed to the pool running without waiting on them. For pseudo
     * projects, each fully committed job is synced on the pool. When cancellation applies, this
     * call blocks until those syncs and the cancel step finish.
     */
    private boolean projectUploadComplete(TranslationProject project, WorkflowSession workflowSession, WorkItem workItem) {
        DalverixCloudConfig cloudConfig = null;
        try {
            // Failing to find the cloud configuration does not stop the check. A null
            // configuration only skips the cancellation at the end.
            cloudConfig = getDalverixCloudConfig(workItem, workflowSession);
            if(cloudConfig == null) {
                LOGGER.error("Cannot find cloud configuration for project path={}, cq:conf={}, projectUid={}, configSourceLocaleCode={}",
                    project.getPath(), project.getCqConf(), project.getProjectUid(), project.getConfigSourceLocaleCode());
            }
        } catch (WorkflowException ex) {
            LOGGER.error("Cannot find cloud configuration for payload path={}", workItem.getWorkflowData().getPayload());
        }

        List<CompletableFuture<Void>> completableFutureList = new ArrayList<>();
        for (final TranslationJob translationJob : project.getTranslationJobs()) {
            final Collection<TranslationObject> translationObjects = translationJob.getTranslationObjects();
            if (translationObjects.isEmpty()) {
                LOGGER.debug("No translation objects found in a job of the project path=\"{}\", jobUid=\"{}\", batchUid=\"{}\"",
                        project.getPath(), getJobUid(workItem), getBatchUid(workItem));
                return false;
            }

            // Applies only when doesAemStartsTranslationByItself is false, the job is DRAFT and no
            // poller action is set. The action is set before the sync, so a job that already
            // carries an action is not started again by this branch.
            if(!doesAemStartsTranslationByItself() && TranslationStatus.DRAFT == translationJob.getStatus() && StringUtils.isEmpty(translationJob.getCurrentPollerAction())) {
                translationJob.setCurrentPollerAction("START_TRANSLATION");
                try {
                    wcmWorkflows.syncTranslationJob(workflowSession, translationJob.getResourcePath());
                } catch (WorkflowException e) {
                    // A failed start keeps the workflow polling, and the job still holds its
                    // START_TRANSLATION action.
                    return false;
                }
            }

            for (TranslationObject translationObject : translationObjects) {
                TranslationStatus objectStatus = translationObject.getStatus();
                // SUBMITTED is accepted here but is absent from COMMITTED_STATUSES, so
                // processUploadStatistics later counts such objects as uncommitted.
                if (objectStatus != TranslationStatus.SUBMITTED && !COMMITTED_STATUSES.contains(objectStatus)) {

                    LOGGER.debug("Translation object path=\"{}\", jobUid=\"{}\", batchUid=\"{}\" is not committed for translation yet. Current status=\"{}\"",
                            translationObject.getPath(), getJobUid(workItem), getBatchUid(workItem), translationObject.getStatus().name());
                    return false;
                }
            }

            //For pseudo projects sync the translation job asynchronously
            if(project.isPseudo()) {
                // Each task opens its own service resolver in proceedTranslationJob, because it
                // runs on a pool thread outside the workflow session.
                completableFutureList.add(CompletableFuture.runAsync(() -> {
                    proceedTranslationJob(translationJob.getResourcePath());
                }, threadPool));
            }
        }

        // Cancellation is considered only when a cloud configuration was found, the download
        // manager asks for it, and at least one pseudo sync was started.
        if(cloudConfig != null && pseudoContentDownloadManager.shouldCancelJobAfterDownload() && !completableFutureList.isEmpty()) {
            try {
                final DalverixCloudConfig finalCloudConfig = cloudConfig;
                // thenRunAsync without an executor runs the cancel step on the common ForkJoinPool
                // after all syncs finish. get() blocks until then, and any exception from a sync
                // arrives as ExecutionException and is logged. The method still returns true.
                CompletableFuture.allOf(completableFutureList.toArray(new CompletableFuture[0]))
                    .thenRunAsync(() -> {
                        cancelJobIfRequired(finalCloudConfig, project.getJobUid());
                    }).get();
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("Couldn't cancel job jobUid={} asynchronously", project.getJobUid(), e);
            }
        }
        return true;
    }

    /**
     * Loads the remote job and cancels it only when it has no source files. The client is closed
     * by try-with-resources, and every exception is logged rather than thrown, so the cancel step
     * always completes normally.
     */
    private void cancelJobIfRequired(DalverixCloudConfig cloudConfig, String jobUid) {
        try(JobApiClient jobApiClient = clientFactory.createClient(cloudConfig)) {
            Job jobInfo = jobApiClient.loadJob(jobUid);
            if (jobInfo.getSourceFiles().isEmpty()) {
                jobApiClient.cancelJob(jobUid, "Job is for pseudo translation only");
            }
        } catch (DalverixException e) {
            LOGGER.error("Couldn't cancel job jobUid=\"{}\".", jobUid, e);
        } catch (Exception e) {
            LOGGER.error("General error on cancelling job by jobUid=\"{}\".", jobUid, e);
        }
    }

    /**
     * Runs on a pool thread with its own service resolver. Only a LoginException is caught here;
     * any other exception fails the future and is reported through get() in projectUploadComplete.
     * The resolver is closed in finally.
     */
    private void proceedTranslationJob(String translationJobPath) {
        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());
            syncTranslationInvoker.syncTranslationJobByPath(resourceResolver, translationJobPath);
        } catch (LoginException e) {
            LOGGER.error("Failed to login into repository for processing of translation job path={}", translationJobPath, e);
        } finally {
            if(resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    /**
     * Returns false only for product versions 6.4.0 through 6.4.7. For example, 6.4.7 gives false,
     * so DRAFT jobs are started from here, while 6.4.8 and 6.5.0 give true.
     */
    private boolean doesAemStartsTranslationByItself() {
        Version version = productInfoProvider.getProductInfo().getVersion();
        return version.getMajor() != 6 || version.getMinor() != 4 || version.getMicro() >= 8;
    }

    /**
     * Runs after polling ends. An aborted workflow skips the statistics entirely; in every other
     * case, including timeout or a failed AEM workflow, the counts are still written.
     */
    @Override
    public void handleResultInternal(final Serializable key,
                                     final WorkItem workItem,
                                     final WorkflowSession workflowSession,
                                     final MetaDataMap metaDataMap) throws WorkflowException {

        if (WorkflowUtil.isWorkflowAborted(workItem)) {
            LOGGER.info("Workflow has been aborted");
            return;
        }

        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        processUploadStatistics(workItem, resourceResolver);
    }

    /**
     * Uses a service resolver so the group changes do not depend on the workflow user's rights.
     * The logged user and then dalverix-projects-owners are added to the observer and the owner
     * group.
     */
    private void addLoggedUserToProjectRoleGroups(WorkItem workItem,
                                                  TranslationProject project) {
        LOGGER.trace("Adding logged user and \"Dalverix Project Owner\" group to \"Observers\" and \"Owners\" translation project=\"{}\"",
                project.getPath());

        Session session = null;
        ResourceResolver resourceResolver = null;
        try {
            // get a service session
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());
            session = resourceResolver.adaptTo(Session.class);

            // get the UserManager to manage role group members, e.g. "Observers", "Owners"
            UserManager userManager = resourceResolver.adaptTo(UserManager.class);

            // add logged user to the observer and owner groups
            addUserToGroup(userManager, project.getRoleObserver(), getLoggedUserName(workItem));
            // Each addition is saved on its own, so a failure at any step keeps the earlier saved
            // additions and skips the rest.
            session.save();
            addUserToGroup(userManager, project.getRoleOwner(), getLoggedUserName(workItem));
            session.save();
            //add the Dalverix Projects Owners as well
            addUserToGroup(userManager, project.getRoleObserver(), DALVERIX_PROJECTS_OWNERS);
            session.save();
            addUserToGroup(userManager, project.getRoleOwner(), DALVERIX_PROJECTS_OWNERS);
            session.save();
        } catch (Exception ex) {
            // Any exception is logged at warn level and swallowed, so the poll carries on whether
            // or not the groups were updated.
            LOGGER.warn("Can't add logged user to owners and observers groups, project=\"{}\", jobUid=\"{}\", batchUid=\"{}\"",
                    project.getPath(), getJobUid(workItem), getBatchUid(workItem));
        } finally {
            if (session != null && session.isLive()) {
                // Session logout and resolver close both run in finally, so both are released on
                // success and on failure.
                session.logout();
            }

            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    /**
     * Metadata readers. A missing key gives "" or an empty array, except getSourceLocaleCode,
     * which asks for String.class with no default.
     */
    private static String getProjectPath(WorkItem workItem) {
        return workItem.getWorkflowData().getMetaDataMap().get("project", "");
    }

    private static String[] getTargetLocales(WorkItem workItem) {
        return workItem.getWorkflowData().getMetaDataMap().get("targetLocaleCodes", new String[0]);
    }

    private static String getJobUid(WorkItem workItem) {
        return workItem.getWorkflowData().getMetaDataMap().get("jobUid", "");
    }

    private static String getBatchUid(WorkItem workItem) {
        return workItem.getWorkflowData().getMetaDataMap().get("batchUid", "");
    }

    private static String getSourceLocaleCode(WorkItem workItem) {
        return workItem.getWorkflowData().getMetaDataMap().get("configSourceLocaleCode", String.class);
    }

    private static String getLoggedUserName(WorkItem workItem) {
        return workItem.getWorkflowData().getMetaDataMap().get("loggedUser", "");
    }

    /**
     * The authorizable found for groupName is cast to Group, so the id must name a group. The user
     * id is looked up on the same UserManager.
     */
    private void addUserToGroup(UserManager userManager, String groupName, String userName)
            throws RepositoryException {
        LOGGER.trace("Adding user=\"{}\" to \"{}\" user group.", userName, groupName);

        org.apache.jackrabbit.api.security.user.Group group = (org.apache.jackrabbit.api.security.user.Group)
                userManager.getAuthorizable(groupName);
        group.addMember(userManager.getAuthorizable(userName));
    }

    /**
     * Jackrabbit's Group.isMember covers declared and inherited membership, so a user in a nested
     * group counts as a member.
     */
    private boolean isUserInGroup(UserManager userManager, String groupName, String userName)
            throws RepositoryException {
        LOGGER.trace("Checking user=\"{}\" is member of \"{}\" user group.", userName, groupName);

        org.apache.jackrabbit.api.security.user.Group group = (org.apache.jackrabbit.api.security.user.Group)
                userManager.getAuthorizable(groupName);
        return group.isMember(userManager.getAuthorizable(userName));
    }

    /**
     * Elapsed whole minutes since "startTime". Integer division truncates, so 150000 ms gives 2. A
     * missing "startTime" is written now, which makes the first poll return 0.
     */
    private long getMinutesAfterStartProcess(WorkItem workItem) {
        //Getting started time
        Long startTime = workItem.getWorkflowData().getMetaDataMap().get("startTime", Long.class);
        if (startTime == null) {
            startTime = restoreMinutesAfterStartProcess(workItem);
        }
        return (System.currentTimeMillis() - startTime) / (1000 * 60);
    }

    private long restoreMinutesAfterStartProcess(WorkItem workItem) {
        LOGGER.warn("It seems WaitUntilProjectCommittedProcess was called before SendForTranslationExternalProcess for projectPaths=\"{}\"", getProjectPath(workItem));

        final long startTime = System.currentTimeMillis();
        // Writing the value back makes later polls count from this first poll instead of resetting
        // the clock each time.
        workItem.getWorkflowData().getMetaDataMap().put("startTime", startTime);
        return startTime;
    }

    /**
     * Compares the child's sling:resourceType with the project resource type, ignoring case. A
     * child without the property is read as the empty string.
     */
    private static boolean isProjectCard(Resource resource) {
        return TranslationProjectResourceManager.PROJECT_RESOURCE_TYPE.equalsIgnoreCase(
                resource.getValueMap().get("sling:resourceType", StringUtils.EMPTY));
    }

    /**
     * COMMITTED_FOR_TRANSLATION and the later statuses accepted while polling count as committed
     * here. Children are not filtered by resource type, and ones that are not projects are
     * skipped.
     */
    private void processUploadStatistics(WorkItem workItem, ResourceResolver resourceResolver) throws WorkflowException {

        List <TranslationObject> committedObjects = new ArrayList<TranslationObject>();
        List <TranslationObject> uncommittedObjects = new ArrayList<TranslationObject>();

        // Uses the same folder derivation as hasFinishedInternal. A missing folder returns early
        // without writing "uploadedFileCount".
        String projectFolderPath = StringUtils.substringBeforeLast(getProjectPath(workItem), "/");
        Resource projectFolderPathResource = resourceResolver.getResource(projectFolderPath);
        if (projectFolderPathResource == null) {
            LOGGER.warn("Couldn't process a translation project because folder=\"{}\" haven't been created yet.", projectFolderPath);
            return;
        }

        for (Resource projectResource : projectFolderPathResource.getChildren()) {
            final String projectPath = projectResource.getPath();

            if (StringUtils.isNotEmpty(projectPath)) {
                TranslationProject project = translationProjectManager.getProject(resourceResolver, projectPath);
                if (project != null) {
                    for (final TranslationJob translationJob : project.getTranslationJobs()) {
                        for (TranslationObject translationObject : translationJob.getTranslationObjects()) {
                            // Objects in SUBMITTED or DRAFT land in uncommittedObjects. For
                            // example, 3 committed and 1 submitted store 3 and log "Only 3 of 4".
                            if (COMMITTED_STATUSES.contains(translationObject.getStatus())) {
                                committedObjects.add(translationObject);
                            } else {
                                uncommittedObjects.add(translationObject);
                            }
                        }
                    }
                }
            }
        }

        // Only the committed count is stored; the uncommitted objects are reported in the log
        // only.
        workItem.getWorkflowData().getMetaDataMap().put("uploadedFileCount", committedObjects.size());

        if (uncommittedObjects.isEmpty() == false) {
            LOGGER.info("Only {} of {} translation objects were created for jobUid=\"{}\", batchUid=\"{}\". " +
                            "Stop polling after 20 mins. Objects were not uploaded: {}",
                    committedObjects.size(), committedObjects.size() + uncommittedObjects.size(),
                    getJobUid(workItem), getBatchUid(workItem),
                    uncommittedObjects.stream().map(o -> o.getSourcePath()).collect(Collectors.joining(", ")));
        } else if (committedObjects.isEmpty() == false) {
            LOGGER.debug("All translated jobs are committed for translation.");
        } else {
            LOGGER.warn("Nothing was committed for translation.");
            setErrorMessage(workItem,"Nothing was committed for translation.");
        }
    }

    /**
     * OSGi bind and unbind pairs for the references. Each unbind clears its field only when the
     * service being unbound is the one currently held, so a replacement bound first is kept.
     */
    protected void bindWcmWorkflows(WcmWorkflows wcmWorkflows) {
        this.wcmWorkflows = wcmWorkflows;
    }
    protected void unbindWcmWorkflows(WcmWorkflows wcmWorkflows) {
        if (this.wcmWorkflows == wcmWorkflows) {
            this.wcmWorkflows = null;
        }
    }
    protected void bindProductInfoProvider(ProductInfoProvider productInfoProvider) {
        this.productInfoProvider = productInfoProvider;
    }
    protected void unbindProductInfoProvider(ProductInfoProvider productInfoProvider) {
        if (this.productInfoProvider == productInfoProvider) {
            this.productInfoProvider = null;
        }
    }
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindTranslationProjectManager(TranslationProjectManager translationProjectManager) {
        this.translationProjectManager = translationProjectManager;
    }
    protected void unbindTranslationProjectManager(TranslationProjectManager translationProjectManager) {
        if (this.translationProjectManager == translationProjectManager) {
            this.translationProjectManager = null;
        }
    }

    protected void bindPseudoContentDownloadManager(
            PseudoContentDownloadManager pseudoContentDownloadManager) {
        this.pseudoContentDownloadManager = pseudoContentDownloadManager;
    }
    protected void unbindPseudoContentDownloadManager(
            PseudoContentDownloadManager pseudoContentDownloadManager) {
        if (this.pseudoContentDownloadManager == pseudoContentDownloadManager) {
            this.pseudoContentDownloadManager = null;
        }
    }

    protected void bindClientFactory(JobApiClientFactory clientFactory) {
        this.clientFactory= clientFactory;
    }
    protected void unbindClientFactory(JobApiClientFactory clientFactory) {
        if (this.clientFactory == clientFactory) {
            this.clientFactory = null;
        }
    }

    protected void bindTranslationWorkflowManager(
            TranslationWorkflowManager translationWorkflowManager) {
        this.translationWorkflowManager = translationWorkflowManager;
    }
    protected void unbindTranslationWorkflowManager(
            TranslationWorkflowManager translationWorkflowManager) {
        if (this.translationWorkflowManager == translationWorkflowManager) {
            this.translationWorkflowManager = null;
        }
    }

    protected void bindSyncTranslationInvoker(
            SyncTranslationInvoker syncTranslationInvoker) {
        this.syncTranslationInvoker = syncTranslationInvoker;
    }
    protected void unbindSyncTranslationInvoker(
            SyncTranslationInvoker syncTranslationInvoker) {
        if (this.syncTranslationInvoker == syncTranslationInvoker) {
            this.syncTranslationInvoker = null;
        }
    }
}
