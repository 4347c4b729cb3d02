package com.dalverix.aem.connector.automation.impl.republish;

/**
 * Queues writes of republish metadata records.
 */
public interface RepublishMetadataWriter {

    /**
     * Queue a record for a Dalverix download dispatch.
     *
     * @param fileUri           Dalverix fileUri of the file being downloaded
     * @param sourceContentPath AEM content path of the source page
     * @param sourceLanguage    source language tag
     * @param targetLanguage    target locale tag
     * @param targetContentPath AEM content path of the translated target page
     */
    void enqueue(String fileUri, String sourceContentPath, String sourceLanguage,
            String targetLanguage, String targetContentPath);

    /**
     * Queue marking a record as completed.
     * @param recordPath absolute JCR path of the metadata record
     */
    void enqueueCompletion(String recordPath);

    /**
     * Queue marking a record as failed.
     *
     * @param recordPath           absolute JCR path of the metadata record
     * @param fileUri              Dalverix fileUri
     * @param sourceContentPath    AEM content path of the source page
     * @param sourceLanguage       source language tag
     * @param targetLanguage       target locale tag
     * @param sanitizedErrorString sanitized error string
     */
    void enqueueError(String recordPath, String fileUri, String sourceContentPath,
            String sourceLanguage, String targetLanguage, String sanitizedErrorString);
}
