/*
 * Defines the calls made to the Dalverix platform: create a job for a language pair, upload a
 * Resource, poll object or job Status, download the translated stream, and delete a file or a job.
 * Every method except createTranslationJob and autoAuthorize takes a DalverixCloudConfig and a job
 * id, and failures surface as DalverixException. PlainResource is a Lombok value type, built with
 * a builder, that implements Resource.
 */
package com.dalverix.aem.connector.core.impl;

import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.InputStream;
import java.util.Optional;

import lombok.Builder;
import lombok.Value;

public interface DalverixFacade {
    String createTranslationJob(String sourceLanguage, String targetLanguage) throws DalverixException;

    String uploadFile(DalverixCloudConfig config, String jobId, Resource resourceProxy)
            throws DalverixException;

    Status getObjectStatus(DalverixCloudConfig config, String jobId, String objectId) throws DalverixException;

    Status getJobStatus(DalverixCloudConfig config, String jobId) throws DalverixException;

    InputStream getTranslatedFile(DalverixCloudConfig config, String jobId, String objectId) throws DalverixException;

    void deleteFile(DalverixCloudConfig config, String jobId, String objectId) throws DalverixException;

    void deleteTranslationJob(DalverixCloudConfig config, String jobId) throws DalverixException;

    boolean autoAuthorize();

    /**
     * NA is a separate value from IN_PROGRESS and COMPLETED. FAILED and NOT_AUTHORIZED come from
     * machine translation.
     */
    public enum Status {
        NA,
        IN_PROGRESS,
        COMPLETED,
        FAILED,
        NOT_AUTHORIZED
    }

    public enum Type {
        XML,
        DITA,
        ASSET,
        I18N
    }

    /**
     * getPath returns an Optional because a resource built in memory may have no repository path.
     */
    public interface Resource {
        InputStream getContentStream();
        String getMimeType();
        Optional<String> getPath();
        String getTitle();
        Type getType();
        TranslationObjectType getTranslationObjectType();
    }

    /**
     * A resource built in memory, e.g. the JSON of strings sent for instant translation.
     */
    @Value
    @Builder
    class PlainResource implements Resource {
        InputStream contentStream;
        String mimeType;
        String path;
        String title;
        Type type;
        TranslationObjectType translationObjectType;

        /**
         * Written by hand so that Lombok generates no getter for path. A path the builder never
         * set is null, and this returns Optional.empty() for it instead of null.
         */
        @Override
        public Optional<String> getPath() {
            return Optional.ofNullable(path);
        }
    }
}
