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
    private final String dalverixProjectUid;
    /**
     * This is the only non-final field. The builder sets its first value and setAutoAuthorize can
     * change it later, so instances aren't immutable.
     */
    private boolean autoAuthorize;

    public void setAutoAuthorize(boolean autoAuthorize) {
        this.autoAuthorize = autoAuthorize;
    }
}
