package com.dalverix.aem.connector.automation.impl.republish;

/**
 * Queues writes of republish metadata records.
 */
public interface RepublishMetadataWriter {

    /**
     * Queue an IN_PROGRESS record for an uploaded file; project data comes from the AEM job's project.
     *
     * @param fileUri           Dalverix fileUri of the uploaded file
     * @param aemJobId          AEM translation job id
     * @param fileType          PAGE, ASSET or CONTENTFRAGMENT
     * @param targetContentPath AEM content path of the translated target
     * @param targetLanguage    target locale tag
     */
    void enqueue(String fileUri, String aemJobId, String fileType,
            String targetContentPath, String targetLanguage);

    /**
     * Queue marking the record of a fileUri as completed.
     * @param fileUri Dalverix fileUri
     */
    void enqueueCompletion(String fileUri);

    /**
     * Queue an ERROR record; arguments as for {@link #enqueue} plus the sanitized error string.
     */
    void enqueueError(String fileUri, String aemJobId, String fileType,
            String targetContentPath, String targetLanguage, String sanitizedErrorString);
}
