package com.dalverix.aem.connector.core.impl;

import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.InputStream;
import java.util.Optional;

/**
 * The per-file and per-job calls take an explicit config, but createTranslationJob does not.
 */
public interface DalverixFacade {
    String createTranslationJob(String name, String description) throws DalverixException;

    String uploadFile(DalverixCloudConfig config, String jobId, Resource resourceProxy)
            throws DalverixException;

    Status getObjectStatus(DalverixCloudConfig config, String jobId, String objectId) throws DalverixException;

    Status getJobStatus(DalverixCloudConfig config, String jobId) throws DalverixException;

    InputStream getTranslatedFile(DalverixCloudConfig config, String jobId, String objectId) throws DalverixException;

    void deleteFile(DalverixCloudConfig config, String jobId, String objectId) throws DalverixException;

    void deleteTranslationJob(DalverixCloudConfig config, String jobId) throws DalverixException;

    boolean autoAuthorize();

    /**
     * NA is a separate value from IN_PROGRESS and COMPLETED.
     */
    public enum Status {
        NA,
        IN_PROGRESS,
        COMPLETED
    }

    public enum Type {
        XML,
        DITA,
        ASSET,
        I18N
    }

    public interface Resource {
        InputStream getContentStream();
        String getMimeType();
        /**
         * The path is Optional, so a resource may have none; callers must handle the empty case.
         */
        Optional<String> getPath();
        String getTitle();
        Type getType();
        TranslationObjectType getTranslationObjectType();
    }
}
