/*
 * Read-only view of one translation job for debugging: its Granite status, current poller action,
 * resource path, target language, id and converted translation objects.
 */
package com.dalverix.aem.connector.automation.ui.debug.dto;

import com.adobe.granite.translation.api.TranslationConstants;
import lombok.Builder;
import lombok.Getter;

import java.util.Collection;

@Builder
@Getter
public class TranslationJobDTO {
    TranslationConstants.TranslationStatus status;

    Collection<TranslationObjectDTO> translationObjects;

    String currentPollerAction;
    String resourcePath;
    String targetLanguage;
    String jobId;

}
