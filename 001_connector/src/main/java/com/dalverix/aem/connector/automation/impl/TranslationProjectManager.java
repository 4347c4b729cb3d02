package com.dalverix.aem.connector.automation.impl;

import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationJobMetadata;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationProjectCreateOptions;

import org.apache.sling.api.resource.ResourceResolver;

public interface TranslationProjectManager {

    /**
     * Failures surface as the checked TranslationProjectException rather than a runtime error.
     */
    String createProjectFolder(ResourceResolver resourceResolver, TranslationProjectCreateOptions options) throws TranslationProjectException;

    /**
     * Get a Translation Project associated with provided resource in a direct way.
     *
     * @param resourceResolver - {@link ResourceResolver}
     * @param projectPath      - a valid project resource path
     * @return {@link TranslationProject}
     */
    TranslationProject getProject(ResourceResolver resourceResolver, String projectPath);

    /**
     * Get Translation Project indirectly associated with provided resource TranslationJob.
     *
     * @param resourceResolver - {@link ResourceResolver}
     * @param jobId            - a valid translation job resource path
     * @return {@link TranslationProject}
     */
    TranslationProject getProjectByTranslationJobId(ResourceResolver resourceResolver, String jobId) throws TranslationProjectException;

    /**
     * Return a TranslationJob associated with provided resource
     *
     * @param resourceResolver {@link ResourceResolver}
     * @param id               - a valid translation job resource path
     * @return {@link TranslationJob}
     */
    TranslationJob getTranslationJobById(ResourceResolver resourceResolver, String id) throws TranslationProjectException;

    int getPollingUploadComplete();

    /**
     * Records name and languages of an AEM translation job under its id; getTranslationJobMetadata
     * takes the same id.
     */
    void writeTranslationJobMetadata(ResourceResolver resourceResolver, String aemTranslationJobName, String aemTranslationJobId, String aemSourceLanguage, String aemTargetLanguage) throws TranslationProjectException;

    TranslationJobMetadata getTranslationJobMetadata(ResourceResolver resourceResolver, String aemTranslationJobId) throws TranslationProjectException;

    /**
     * Unlike the methods around it, this one declares no checked exception.
     */
    boolean applyProjectCustomizations(ResourceResolver resourceResolver, String path);
}
