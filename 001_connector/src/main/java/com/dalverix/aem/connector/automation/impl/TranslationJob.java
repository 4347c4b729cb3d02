/*
 * Read view of a translation job: its status, translation objects, resource path, target language
 * and id, plus a writable current poller action.
 */
package com.dalverix.aem.connector.automation.impl;

import com.adobe.granite.translation.api.TranslationConstants;

import java.util.Collection;

public interface TranslationJob {
    TranslationConstants.TranslationStatus getStatus();

    Collection<TranslationObject> getTranslationObjects();

    String getCurrentPollerAction();

    void setCurrentPollerAction(String currentPollerAction);

    String getResourcePath();

    String getTargetLanguage();

    String getJobId();
}
