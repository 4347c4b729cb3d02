package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.api.files.v2.pto.RetrievalType;

import java.io.InputStream;

/**
 * Client for file upload, status, download, deletion and batch calls. It is AutoCloseable so
 * callers can release it with try-with-resources.
 */
public interface DalverixPlatformClient extends AutoCloseable {

    void sendForTranslation(TranslationUploadRequest request) throws DalverixException;

    DalverixFacade.Status getStatus(String projectId, String fileUri, String localeId) throws DalverixException;

    DalverixFacade.Status getJobStatus(String projectId, String translationJobUid) throws DalverixException;

    /**
     * Returns the translated file as a stream that the caller must close.
     */
    InputStream getTranslated(String projectId, String fileUri, String targetLocaleId, RetrievalType retrievalType) throws DalverixException;

    void delete(String projectId, String fileUri) throws DalverixException;

    // Batches API
    String createBatch(String projectId, String translationJobUid, boolean authorize);

    void executeBatch(String projectId, String batchUid);
}
