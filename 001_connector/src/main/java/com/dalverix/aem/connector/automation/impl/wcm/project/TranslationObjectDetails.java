package com.dalverix.aem.connector.automation.impl.wcm.project;

import com.dalverix.aem.connector.automation.impl.TranslationObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor
@Getter
public class TranslationObjectDetails {
    private final String sourcePath;
    private final String aemTranslationJobId;
    private final TranslationObjectType type;
    private final String aemTargetLanguage;
    private final String aemSourceLanguage;
    private final String dalverixBatchUid;
    private final String dalverixJobUid;
    private final String configSourceLocaleCode;
    private String dalverixProjectUid;
    /**
     * Not final: the builder sets the first values, the setters may change them later (the instant
     * facade fills in project and account UIDs), so instances aren't immutable.
     */
    private boolean autoAuthorize;
    private String accountUid;
    /** translationFileType of the AEM translation object (a {@link TranslationObjectType} name). */
    private final String translationObjectFileType;

    public void setAutoAuthorize(boolean autoAuthorize) {
        this.autoAuthorize = autoAuthorize;
    }

    public String getProjectUid() {
        return dalverixProjectUid;
    }

    public void setProjectUid(String projectUid) {
        this.dalverixProjectUid = projectUid;
    }

    public String getSourceLanguage() {
        return aemSourceLanguage;
    }

    public void setAccountUid(String accountUid) {
        this.accountUid = accountUid;
    }
}
