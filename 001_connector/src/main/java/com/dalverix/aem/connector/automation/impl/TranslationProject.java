package com.dalverix.aem.connector.automation.impl;

import java.util.Collection;
import java.util.Date;

public interface TranslationProject {
    String getTitle();

    Language getSourceLanguage();

    Collection<Language> getTargetLanguages();

    String getPath();

    String getBatchUid();

    String getJobUid();

    String getProjectUid();

    String getAccountUid();

    /**
     * Job, batch, project and account UIDs are the only values this interface lets callers change.
     */
    void setJobUid(String jobUid);

    void setBatchUid(String batchUid);

    void setProjectUid(String projectUid);

    void setAccountUid(String accountUid);

    Collection<TranslationJob> getTranslationJobs();

    String getCqConf();

    String getRoleOwner();

    String getRoleObserver();

    @Deprecated
    String getConfigSourceLocaleCode();

    boolean isPseudo();

    boolean autoAuthorize();

    /**
     * Values the submitting workflow left on the project folder (auto-republish records read them).
     */
    String getUserId();

    String getCustomFields();

    String getDalverixTriggerSource();

    Date getDalverixLastSeenPublishedAt();
}
