package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.automation.impl.workflow.LocaleWorkflow;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.api.files.v2.pto.RetrievalType;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Client for file upload, status, download, deletion and batch calls. It is AutoCloseable so
 * callers can release it with try-with-resources.
 * The positional forms build the matching request object and delegate to the request-object forms.
 */
public interface DalverixPlatformClient extends AutoCloseable {

    TranslationUploadResult sendForTranslation(TranslationUploadRequest request) throws DalverixException;

    DalverixFacade.Status getStatus(TranslationStatusRequest request) throws DalverixException;

    default DalverixFacade.Status getStatus(String projectId, String fileUri, String localeId) throws DalverixException {
        return getStatus(TranslationStatusRequest.builder().projectUid(projectId).fileUri(fileUri).languageCode(localeId).build());
    }

    DalverixFacade.Status getJobStatus(String jobId, String localeId) throws DalverixException;

    /**
     * Returns the translated file as a stream that the caller must close.
     */
    InputStream getTranslated(TranslationDownloadRequest request) throws DalverixException;

    default InputStream getTranslated(String projectId, String fileUri, String targetLocaleId, RetrievalType retrievalType) throws DalverixException {
        return getTranslated(TranslationDownloadRequest.builder().projectUid(projectId).fileUri(fileUri)
                .dalverixTargetLocale(targetLocaleId).retrievalType(retrievalType).build());
    }

    void delete(TranslationCancelRequest request) throws DalverixException;

    default void delete(String projectId, String fileUri) throws DalverixException {
        delete(TranslationCancelRequest.builder().projectUid(projectId).fileUri(fileUri).build());
    }

    // Batches API
    String createBatch(String projectId, String translationJobUid, boolean authorize);

    /**
     * @param localeWorkflows per target locale, the workflow to use instead of the project default; may be empty
     */
    void executeBatch(String projectId, String batchUid, List<LocaleWorkflow> localeWorkflows);

    default void executeBatch(String projectId, String batchUid) {
        executeBatch(projectId, batchUid, Collections.emptyList());
    }
}
