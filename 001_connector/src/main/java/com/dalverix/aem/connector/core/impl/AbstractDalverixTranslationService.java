/*
 * Hands the cloud config's language mapping to the superclass and keeps the config itself for
 * direction checks. supportedLanguages and mapToDalverixLocaleCode both read the inherited
 * availableLanguageMap. Direction-check failures from the config are wrapped as
 * TranslationException. Static helpers translate connector statuses into AEM translation statuses
 * and classify translation objects by id and state.
 */
package com.dalverix.aem.connector.core.impl;

import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationConstants.ContentType;
import com.adobe.granite.translation.api.TranslationConstants.TranslationMethod;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationScope;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade.Status;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Dalverix translation services built on a cloud config: languages and directions come
 * from the config's language mapping, and the features Dalverix lacks (language detection, stored
 * translations, comments) are rejected with SERVICE_NOT_IMPLEMENTED.
 */
public abstract class AbstractDalverixTranslationService extends AbstractDalverixHumanTranslationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDalverixTranslationService.class);

    /**
     * This is protected so subclasses log not-found failures in the same form; logNoFoundException
     * fills its single placeholder with the cause's message.
     */
    protected static final String FAILED_TO_GET_OBJECT_LOG_MESSAGE_FORMAT = "Failed to get object: \"{}\"";

    /**
     * Kept so that isDirectionSupported can ask the config directly instead of consulting the
     * language map.
     */
    private final DalverixCloudConfig cloudConfig;

    protected AbstractDalverixTranslationService(@Nonnull DalverixCloudConfig cloudConfig, TranslationMethod translationMethod,
                                                 String name, String label, TranslationConfig translationConfig) {
        // getLanguageMapping is called before the field is set, so a null config fails here with a
        // NullPointerException.
        super(cloudConfig.getLanguageMapping(), translationMethod, name, label, translationConfig);
        this.cloudConfig = cloudConfig;
    }

    @Override
    public Map<String, String> supportedLanguages() {
        // This is a read-only view rather than a copy, so callers cannot change the map, but later
        // changes to availableLanguageMap still show through it.
        return Collections.unmodifiableMap(availableLanguageMap);
    }

    @Override
    public boolean isDirectionSupported(String sourceLanguage, String targetLanguage) throws TranslationException {
        try {
            return cloudConfig.isDirectionSupported(sourceLanguage, targetLanguage);
        } catch (DalverixException e) {
            // The exception follows the two placeholder arguments, so SLF4J logs it with its stack
            // trace.
            LOGGER.error("Failed to check if direction of translation supported sourceLanguage=\"{}\" targetLanguage=\"{}\":", sourceLanguage, targetLanguage, e);
            // Every DalverixException becomes GENERAL_EXCEPTION whatever its cause, keeping the
            // original message and cause.
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        }
    }

    @Override
    public String detectLanguage(String detectSource, ContentType contentType) throws TranslationException {
        throw notImplemented("language detection");
    }

    /**
     * Translates an AEM locale code through the configured language mapping. A code with no entry
     * throws NOT_SUPPORTED_LANG_DIRECTION.
     */
    protected String mapToDalverixLocaleCode(String localeCode) throws TranslationException {
        String dalverixLocaleCode = availableLanguageMap.get(localeCode);
        // A key that is mapped to null is treated the same as a missing key.
        if (dalverixLocaleCode == null) {
            throw new TranslationException("Locale " + localeCode + " is not supported", TranslationException.ErrorCode.NOT_SUPPORTED_LANG_DIRECTION);
        }
        return dalverixLocaleCode;
    }

    /**
     * NA and NOT_AUTHORIZED (queued) are committed, IN_PROGRESS is in progress, FAILED is an error;
     * every other status is reported as TRANSLATED.
     */
    protected static TranslationStatus toTranslationStatus(Status status) {
        // For example, COMPLETED matches no branch and falls through to TRANSLATED, as does any
        // other unlisted value.
        if (status == Status.NA || status == Status.NOT_AUTHORIZED) {
            return TranslationStatus.COMMITTED_FOR_TRANSLATION;
        } else if (status == Status.IN_PROGRESS) {
            return TranslationStatus.TRANSLATION_IN_PROGRESS;
        } else if (status == Status.FAILED) {
            return TranslationStatus.ERROR_UPDATE;
        }
        return TranslationStatus.TRANSLATED;
    }

    /**
     * Returns true when the cause is NotFoundErrorException, after logging a one-line message
     * without a stack trace.
     */
    protected static boolean logNoFoundException(DalverixException caught) {
        // Only the direct cause is checked; a NotFoundErrorException nested deeper returns false
        // and logs nothing, leaving it to the caller.
        if (caught.getCause() instanceof NotFoundErrorException) {
            LOGGER.error(FAILED_TO_GET_OBJECT_LOG_MESSAGE_FORMAT, caught.getCause().getMessage());
            return true;
        }
        return false;
    }

    protected static boolean wasUploaded(TranslationObject translationObject) {
        // A null id counts as not uploaded; any non-null id counts as uploaded, even an empty one.
        return translationObject.getId() != null;
    }

    /**
     * CANCEL, APPROVED and REJECTED count as terminal.
     */
    protected static boolean isInTerminalState(TranslationObject translationObject) {
        // The chain has no null checks, so the object must carry job metadata with a translation
        // state. Statuses such as TRANSLATED are non-terminal.
        TranslationStatus status = translationObject.getTranslationJobMetadata().getTranslationState().getStatus();
        return status == TranslationStatus.CANCEL || status == TranslationStatus.APPROVED || status == TranslationStatus.REJECTED;
    }

    /**
     * Every getter returns a constant (zero counts and an empty immutable map), so the instance
     * holds no state.
     */
    protected static class DummyTranslationScope implements TranslationScope {
        public DummyTranslationScope() {
        }

        @Override public int getWordCount() {return 0;}
        @Override public int getImageCount() {return 0;}
        @Override public int getVideoCount() {return 0;}
        @Override public Map<String, String> getFinalScope() {return Collections.emptyMap();}
    }
}
