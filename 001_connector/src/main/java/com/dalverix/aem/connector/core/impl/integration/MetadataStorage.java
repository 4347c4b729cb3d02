/*
 * Declares the store for translation job metadata. A job is created with source and target
 * languages and gets an id, files are attached to it by resource id and each gets a file URI, and
 * lookups go by job id or file URI. Every operation can throw DalverixException.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

import java.util.Collection;

public interface MetadataStorage {

    /**
     * Immutable pair of the job's source and target language, as returned by getJobMetadata.
     */
    final class JobMetadata {
        private final String sourceLanguage;
        private final String targetLanguage;

        public JobMetadata(String sourceLanguage, String targetLanguage) {
            this.sourceLanguage = sourceLanguage;
            this.targetLanguage = targetLanguage;
        }

        public String getSourceLanguage() {
            return sourceLanguage;
        }

        public String getTargetLanguage() {
            return targetLanguage;
        }
    }

    String createJob(String sourceLanguage, String targetLanguage) throws DalverixException;

    /**
     * getJobMetadata returns the same target language along with the source language.
     */
    @Deprecated
    String getJobTargetLanguage(String jobId) throws DalverixException;

    JobMetadata getJobMetadata(String jobId) throws DalverixException;

    String createFile(String jobId, String resourceId) throws DalverixException;

    void removeFromJob(String jobId, String fileUri) throws DalverixException;

    String getTargetLanguageByFileUri(String fileUri) throws DalverixException;

    Collection<String> getFileUrisForJob(String jobId) throws DalverixException;

    void deleteJob(String jobId) throws DalverixException;

}
