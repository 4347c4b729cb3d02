/*
 * Shared base for Dalverix facades. Creating a job returns a random 12-character alphanumeric id
 * and announces the start on the injected TranslationEventBus. A helper maps an AEM locale code
 * through a mapping table supplied by the caller.
 */
package com.dalverix.aem.connector.core.impl;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.TranslationStartedEvent;
import com.dalverix.aem.connector.core.impl.integration.LocaleNotSupportedException;
import com.dalverix.aem.connector.core.impl.integration.TranslationEventBus;

import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.osgi.service.component.annotations.Reference;

public abstract class BaseDalverixFacade implements DalverixFacade {

    @Reference
    protected TranslationEventBus translationEventBus;

    @Override
    public String createTranslationJob(String sourceLanguage, String targetLanguage) throws DalverixException {
        // generate random job id
        String jobId = RandomStringUtils.randomAlphanumeric(12);
        // The event carries no job data, and the source and target languages are not used here.
        translationEventBus.publish(new TranslationStartedEvent());
        return jobId;
    }

    protected String mapToDalverixLocaleCode(String localeCode, Map<String, String> availableMappings)
            throws LocaleNotSupportedException {
        String dalverixSourceLanguageCode = availableMappings.get(localeCode);
        // A missing key and a key mapped to null both throw LocaleNotSupportedException instead of
        // returning null.
        if (dalverixSourceLanguageCode == null) {
            throw new LocaleNotSupportedException(String.format("Couldn't map AEM locale=\"%s\".", localeCode));
        }
        return dalverixSourceLanguageCode;
    }

}
