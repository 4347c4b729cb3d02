/*
 * Implements the platform client for human translation over two SDK clients. Uploads go into a job
 * batch through JobBatchesApi, while status, download and deletion go through FileApiClient. A
 * ProcessorService turns raw file status responses into the connector's Status values. Job status
 * combines the statuses of each file whose URI starts with the job id. Batch creation and
 * execution leave SDK runtime exceptions unmapped.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.automation.impl.workflow.LocaleWorkflow;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.TranslationCancelRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationDownloadRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationStatusRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadResult;
import com.dalverix.aem.connector.core.impl.integration.platform.processor.ProcessorService;
import com.dalverix.api.jobbatches.v1.JobBatchesApi;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Human translation client: files go into job batches, status, download and deletion go through the
 * file API. Batch calls let SDK runtime exceptions through, as their callers expect.
 */
class ApiV2DalverixPlatformClient implements DalverixPlatformClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiV2DalverixPlatformClient.class);

    private final FileApiClient fileApiClient;
    private final JobBatchesApi jobBatchesApi;
    private final FileUploadConfigurer fileUploadConfigurer;
    private final ProcessorService processorService;
    /**
     * Project used for job-level status lookups; the request-based methods use the project carried
     * by each request instead.
     */
    private final String projectId;

    /**
     * Takes ownership of both API clients; close releases them.
     */
    ApiV2DalverixPlatformClient(FileApiClient fileApiClient, JobBatchesApi jobBatchesApi,
                                FileUploadConfigurer fileUploadConfigurer, ProcessorService processorService, String projectId) {
        this.fileApiClient = fileApiClient;
        this.jobBatchesApi = jobBatchesApi;
        this.fileUploadConfigurer = fileUploadConfigurer;
        this.processorService = processorService;
        this.projectId = projectId;
    }

    /**
     * Uploads the file into the request's batch. The file is known by its URI, so the result is empty.
     */
    @Override
    public TranslationUploadResult sendForTranslation(TranslationUploadRequest request) throws DalverixException {
        try {
            // The upload parameters are built by the configurer from the whole request. Only
            // RestApiRuntimeException is mapped, so any other exception, including one raised
            // while building the parameters, passes through unchanged.
            jobBatchesApi.uploadFile(request.getProjectUid(), request.getBatchUid(), fileUploadConfigurer.buildUploadParameters(request));
        } catch (RestApiRuntimeException e) {
            throw ApiExceptionMapper.toDalverixException("Failed to upload fileUri=\"" + request.getFileUri()
                    + "\" to batchUid=\"" + request.getBatchUid() + "\".", e);
        }
        return new TranslationUploadResult();
    }

    @Override
    public DalverixFacade.Status getStatus(TranslationStatusRequest request) throws DalverixException {
        return processorService.toStatus(fileApiClient.getFileStatus(request.getProjectUid(), request.getLanguageCode(), request.getFileUri()));
    }

    /**
     * Called with the AEM job id: the job's files are the project's files whose URI is "jobId:path".
     * COMPLETED when all of them are complete for the locale, NA when none is started (or there is none).
     */
    @Override
    public DalverixFacade.Status getJobStatus(String jobId, String localeId) throws DalverixException {
        Set<DalverixFacade.Status> statuses = EnumSet.noneOf(DalverixFacade.Status.class);
        for (String fileUri : fileApiClient.getFilesList(projectId)) {
            // The colon in the prefix keeps job "J1" from matching files of job "J10": "J10:/x"
            // does not start with "J1:".
            if (fileUri.startsWith(jobId + ':')) {
                // Uses this client's projectId, not a project from a request.
                statuses.add(getStatus(projectId, fileUri, localeId));
            }
        }
        // Statuses collect in a set, so equal values collapse. If every file is COMPLETED, the set
        // is {COMPLETED} and the result is COMPLETED. One COMPLETED and one NA file give two
        // entries and IN_PROGRESS. No matching file leaves the set empty and gives NA.
        return statuses.size() > 1 ? DalverixFacade.Status.IN_PROGRESS : statuses.stream().findFirst().orElse(DalverixFacade.Status.NA);
    }

    @Override
    public InputStream getTranslated(TranslationDownloadRequest request) throws DalverixException {
        return fileApiClient.getFile(request.getProjectUid(), request.getDalverixTargetLocale(), request.getFileUri(), request.getRetrievalType());
    }

    @Override
    public void delete(TranslationCancelRequest request) throws DalverixException {
        fileApiClient.deleteFile(request.getProjectUid(), request.getFileUri());
    }

    @Override
    public String createBatch(String projectId, String translationJobUid, boolean authorize) {
        // Not wrapped by ApiExceptionMapper, so SDK runtime exceptions reach the caller as they
        // are.
        return jobBatchesApi.createBatch(projectId, translationJobUid, authorize);
    }

    /**
     * No locale workflows leaves the project's default workflows in place.
     */
    @Override
    public void executeBatch(String projectId, String batchUid, List<LocaleWorkflow> localeWorkflows) {
        // Null, not an empty map, is sent when no workflows are given, which leaves the project's
        // defaults in place.
        Map<String, String> workflows = null;
        if (localeWorkflows != null && !localeWorkflows.isEmpty()) {
            workflows = new HashMap<>();
            for (LocaleWorkflow localeWorkflow : localeWorkflows) {
                // Keyed by target locale, so when two entries share a locale only the last
                // workflow is kept.
                workflows.put(localeWorkflow.getTargetLocale(), localeWorkflow.getWorkflowUid());
            }
        }
        jobBatchesApi.executeBatch(projectId, batchUid, workflows);
    }

    @Override
    public void close() {
        // Each close sits in its own try, so a failure releasing the file client still lets the
        // job batches client be released.
        try {
            fileApiClient.close();
        } catch (Exception e) {
            LOGGER.error("Couldn't release File API client resources", e);
        }
        try {
            jobBatchesApi.close();
        } catch (Exception e) {
            LOGGER.error("Couldn't release Job Batches API client resources", e);
        }
    }
}
