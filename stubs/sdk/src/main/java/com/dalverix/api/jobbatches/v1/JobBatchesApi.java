/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.jobbatches.v1;

import com.dalverix.api.jobbatches.v1.pto.FileUploadPTO;

import java.util.Map;

/** Batches: files uploaded into a job and processed together once the batch is executed. */
public interface JobBatchesApi extends AutoCloseable {
    /** Error key of the ValidationErrorException raised when the batch can take no (more) files. */
    String ERROR_BATCH_NOT_SUITABLE = "batch.not.suitable";
    /** Error key of the ValidationErrorException raised when an uploaded file has nothing to translate. */
    String ERROR_NO_TRANSLATABLE_CONTENT = "no.translatable.content";

    /** @return the batch uid */
    String createBatch(String projectId, String translationJobUid, boolean authorize);

    void uploadFile(String projectId, String batchUid, FileUploadPTO file);

    /** @param localeWorkflows target locale id to workflow uid; may be null */
    void executeBatch(String projectId, String batchUid, Map<String, String> localeWorkflows);

    @Override
    void close();
}
