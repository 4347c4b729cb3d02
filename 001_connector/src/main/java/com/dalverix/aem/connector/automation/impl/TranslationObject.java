/*
 * Describes one item in a translation job: id and status are writable, while source path, path,
 * file type and MIME type are read-only.
 */
package com.dalverix.aem.connector.automation.impl;

import com.adobe.granite.translation.api.TranslationConstants;

public interface TranslationObject {
    String getId();

    void setId(String id);

    TranslationConstants.TranslationStatus getStatus();

    String getTranslationFileType();

    void setStatus(TranslationConstants.TranslationStatus status);

    String getSourcePath();

    String getPath();

    String getMimeType();
}
