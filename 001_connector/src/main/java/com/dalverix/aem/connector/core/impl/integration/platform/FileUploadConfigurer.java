/*
 * Defines the contract that turns a translation upload request into job-batch upload parameters.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadRequest;
import com.dalverix.api.jobbatches.v1.pto.FileUploadPTO;

interface FileUploadConfigurer {
    /**
     * These are the locations of HTML, plain-text and markdown property values inside the uploaded
     * translation object; the implementation lists all three in its parser directives.
     */
    String CONTENT_LOCATION_HTML_PATH = "translationObjectFile/translationObjectProperties/property-html";
    String CONTENT_LOCATION_TEXT_PATH = "translationObjectFile/translationObjectProperties/property-text";
    String CONTENT_LOCATION_MARKDOWN_PATH = "translationObjectFile/translationObjectProperties/property-markdown";

    FileUploadPTO buildUploadParameters(TranslationUploadRequest translationUploadRequest) throws DalverixException;

}
