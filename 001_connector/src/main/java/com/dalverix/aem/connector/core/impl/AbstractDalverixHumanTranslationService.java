/*
 * Keeps the language mapping in the base class and rejects each unsupported API method with the
 * TranslationException built by notImplemented. The two array methods are built on the
 * single-object methods updateTranslationObjectState and getTranslationObjectStatus, which this
 * class does not define. Each array call makes one single-object call per element and fails as a
 * whole on the first exception.
 */
package com.dalverix.aem.connector.core.impl;

import com.adobe.granite.comments.Comment;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationConstants.ContentType;
import com.adobe.granite.translation.api.TranslationConstants.TranslationMethod;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationResult;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationState;
import com.adobe.granite.translation.core.common.AbstractTranslationService;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the human translation service, and of {@link AbstractDalverixTranslationService}. The available
 * languages are the AEM-to-Dalverix language mapping; string translation (on the human path), stored
 * translations and comments are not offered and are rejected with SERVICE_NOT_IMPLEMENTED. The bulk calls
 * run the per-object calls in order.
 */
abstract class AbstractDalverixHumanTranslationService extends AbstractTranslationService implements TranslationService {

    /**
     * When no method is given, the service reports itself as human translation.
     */
    AbstractDalverixHumanTranslationService(Map<String, String> languageMapping, String name, String label, TranslationConfig config) {
        this(languageMapping, TranslationMethod.HUMAN_TRANSLATION, name, label, config);
    }

    AbstractDalverixHumanTranslationService(Map<String, String> languageMapping, TranslationMethod method, String name, String label,
                                            TranslationConfig config) {
        // The language mapping becomes the base class's availableLanguageMap. An empty map and two
        // nulls fill the base class's other settings.
        super(languageMapping, Collections.emptyMap(), name, label, null, null, method, config);
    }

    /**
     * AEM locale code to Dalverix locale code, as read from the language mapping.
     */
    protected Map<String, String> getAvailableLanguages() {
        // Unlike supportedLanguages in AbstractDalverixTranslationService, this returns the map
        // without an unmodifiable wrapper.
        return availableLanguageMap;
    }

    @Override
    public TranslationResult translateString(String sourceString, String sourceLanguage, String targetLanguage,
                                             ContentType contentType, String contentCategory) throws TranslationException {
        // AbstractDalverixTranslationService does not override this, so its subclasses reject
        // string translation too unless they override it themselves.
        throw notImplemented("string translation");
    }

    @Override
    public TranslationResult[] translateArray(String[] sourceStringArr, String sourceLanguage, String targetLanguage,
                                              ContentType contentType, String contentCategory) throws TranslationException {
        throw notImplemented("string translation");
    }

    @Override
    public TranslationResult[] getAllStoredTranslations(String sourceString, String sourceLanguage, String targetLanguage,
                                                        ContentType contentType, String contentCategory, String userId,
                                                        int maxTranslations) throws TranslationException {
        // This lookup and both storeTranslation overloads throw, so nothing is read or stored.
        throw notImplemented("stored translations");
    }

    @Override
    public void storeTranslation(String originalText, String sourceLanguage, String targetLanguage, String updatedTranslation,
                                 ContentType contentType, String contentCategory, String userId, int rating, String path)
            throws TranslationException {
        throw notImplemented("stored translations");
    }

    @Override
    public void storeTranslation(String[] originalText, String sourceLanguage, String targetLanguage, String[] updatedTranslation,
                                 ContentType contentType, String contentCategory, String userId, int rating, String path)
            throws TranslationException {
        throw notImplemented("stored translations");
    }

    @Override
    public CommentCollection<Comment> getTranslationJobCommentCollection(String jobId) throws TranslationException {
        // All four comment methods throw instead of returning an empty collection.
        throw notImplemented("comments");
    }

    @Override
    public void addTranslationJobComment(String jobId, Comment comment) throws TranslationException {
        throw notImplemented("comments");
    }

    @Override
    public CommentCollection<Comment> getTranslationObjectCommentCollection(String jobId, TranslationObject translationObject)
            throws TranslationException {
        throw notImplemented("comments");
    }

    @Override
    public void addTranslationObjectComment(String jobId, TranslationObject translationObject, Comment comment)
            throws TranslationException {
        throw notImplemented("comments");
    }

    @Override
    public TranslationStatus[] updateTranslationObjectsState(String jobId, TranslationObject[] translationObjects,
                                                             TranslationState[] translationStates) throws TranslationException {
        // The arrays are parallel: state i goes to object i. translationStates must be at least as
        // long as translationObjects, or ArrayIndexOutOfBoundsException ends the loop. An empty
        // array yields an empty result.
        TranslationStatus[] statuses = new TranslationStatus[translationObjects.length];
        for (int i = 0; i < translationObjects.length; i++) {
            // Calls run in order. If the third of five throws, the first two updates have already
            // run and no statuses are returned.
            statuses[i] = updateTranslationObjectState(jobId, translationObjects[i], translationStates[i]);
        }
        return statuses;
    }

    @Override
    public TranslationStatus[] getTranslationObjectsStatus(String jobId, TranslationObject[] translationObjects)
            throws TranslationException {
        // One status per object, in the same order. An exception for any object aborts the whole
        // call.
        TranslationStatus[] statuses = new TranslationStatus[translationObjects.length];
        for (int i = 0; i < translationObjects.length; i++) {
            statuses[i] = getTranslationObjectStatus(jobId, translationObjects[i]);
        }
        return statuses;
    }

    /**
     * The exception is returned, not thrown, so callers write "throw notImplemented(...)". For
     * "comments" the message is "Dalverix does not support comments".
     */
    static TranslationException notImplemented(String feature) {
        return new TranslationException("Dalverix does not support " + feature, TranslationException.ErrorCode.SERVICE_NOT_IMPLEMENTED);
    }
}
