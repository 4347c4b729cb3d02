/*
 * Debug view of one translation object: its id, Granite status, file type, source and target
 * paths, and MIME type.
 */
package com.dalverix.aem.connector.automation.ui.debug.dto;

import com.adobe.granite.translation.api.TranslationConstants;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class TranslationObjectDTO {

    String id;
    TranslationConstants.TranslationStatus status;

    String fileType;
    String sourcePath;
    String path;
    String mimeType;

}
