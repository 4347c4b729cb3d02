package com.dalverix.aem.connector.automation.impl;

import java.util.Collection;

public interface TranslationProject {
    String getTitle();

    Language getSourceLanguage();

    Collection<Language> getTargetLanguages();

    String getPath();

    String getBatchUid();

    String getJobUid();

    String getProjectUid();

    /**
     * Job and batch UIDs are the only values this interface lets callers change.
     */
    void setJobUid(String jobUid);

    void setBatchUid(String batchUid);

    Collection<TranslationJob> getTranslationJobs();

    String getCqConf();

    String getRoleOwner();

    String getRoleObserver();

    @Deprecated
    String getConfigSourceLocaleCode();

    boolean isPseudo();

    boolean autoAuthorize();
}
