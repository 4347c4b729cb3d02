/*
 * Immutable value object holding AEM job and language identifiers with batch, job and project
 * UIDs, the configured source locale code and an auto-authorize flag; Lombok generates its
 * builder, constructor and getters.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor
@Getter
public class TranslationJobMetadata {
    private final String aemJobId;
    private final String aemTargetLanguage;
    private final String aemSourceLanguage;
    private final String dalverixBatchUid;
    private final String dalverixJobUid;
    private final String configSourceLocaleCode;
    private final String dalverixProjectUid;
    private final boolean autoAuthorize;
}
