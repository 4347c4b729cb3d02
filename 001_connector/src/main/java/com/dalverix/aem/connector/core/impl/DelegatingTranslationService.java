/*
 * Forwards every TranslationService method it overrides to one wrapped service, returning that
 * service's result and letting its TranslationException propagate unchanged.
 * BulkTranslationService extends it, overrides the two bulk methods, and calls the single-object
 * forwarders kept here. The only state is the final wrapped reference set in the constructor. The
 * base class receives empty maps and nulls, and the overrides shown never read its fields.
 */
package com.dalverix.aem.connector.core.impl;

import com.adobe.granite.comments.Comment;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.translation.api.TranslationConstants.ContentType;
import com.adobe.granite.translation.api.TranslationConstants.TranslationMethod;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationMetadata;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationResult;
import com.adobe.granite.translation.api.TranslationScope;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationState;
import com.adobe.granite.translation.core.common.AbstractTranslationService;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Package-private, as is the constructor, so only classes in this package can extend or build it.
 */
class DelegatingTranslationService extends AbstractTranslationService implements TranslationService {
    /**
     * The sole delegate for every forwarded call. It is set once, so a wrapper stays bound to the
     * service it was built with.
     */
    private final TranslationService translationService;

    DelegatingTranslationService(final TranslationService translationService) {
        // The base-class maps are empty and its other arguments are null. There is no null check
        // on translationService, so a null service fails only on the first forwarded call, with
        // NullPointerException.
        super(Collections.emptyMap(), Collections.emptyMap(), null, null, null, null, null, null);
        this.translationService = translationService;
    }

    @Override
    public Map<String, String> supportedLanguages() {
        // Returns the delegate's map object as is; this method makes no copy.
        return translationService.supportedLanguages();
    }

    @Override
    public boolean isDirectionSupported(final String sourceLanguage, final String targetLanguage) throws TranslationException {
        // Direction support is decided entirely by the delegate; no language mapping is consulted
        // here.
        return translationService.isDirectionSupported(sourceLanguage, targetLanguage);
    }

    @Override
    public String detectLanguage(final String detectSource, final ContentType contentType) throws TranslationException {
        // Detection, like the string translation calls below, is a direct call that the delegate
        // answers.
        return translationService.detectLanguage(detectSource, contentType);
    }

    @Override
    public TranslationResult translateString(
            final String sourceString, final String sourceLanguage, final String targetLanguage,
            final ContentType contentType, final String context) throws TranslationException {
        // context is passed through untouched to the delegate.
        return translationService.translateString(sourceString, sourceLanguage, targetLanguage, contentType, context);
    }

    @Override
    public TranslationResult[] translateArray(
            final String[] sourceStrings, final String sourceLanguage, final String targetLanguage,
            final ContentType contentType, final String context) throws TranslationException {
        // The array is forwarded whole rather than split per string, so any TranslationException
        // from the delegate fails the entire call.
        return translationService.translateArray(sourceStrings, sourceLanguage, targetLanguage, contentType, context);
    }

    @Override
    public TranslationResult[] getAllStoredTranslations(
            final String sourceString, final String sourceLanguage, final String targetLanguage,
            final ContentType contentType, final String context, final String translator, final int limit) throws TranslationException {
        // translator and limit are forwarded as given, with no range check on limit here.
        return translationService.getAllStoredTranslations(sourceString, sourceLanguage, targetLanguage, contentType, context, translator, limit);
    }

    @Override
    public void storeTranslation(
            final String originalText, final String from, final String to, final String updatedTranslation,
            final ContentType contentType, final String context, final String translator, final int rating,
            final String sourcePath) throws TranslationException {
        // Single-text store; rating and sourcePath go straight to the delegate.
        translationService.storeTranslation(originalText, from, to, updatedTranslation, contentType, context, translator, rating, sourcePath);
    }

    @Override
    public void storeTranslation(
            final String[] originalTexts, final String from, final String to, final String[] updatedTranslations,
            final ContentType contentType, final String context, final String translator, final int rating, final String sourcePath) throws TranslationException {
        // Array form of the store call; nothing here checks that the two arrays have the same
        // length.
        translationService.storeTranslation(originalTexts, from, to, updatedTranslations, contentType, context, translator, rating, sourcePath);
    }

    @Override
    public String getDefaultCategory() {
        // This wrapper keeps no category of its own, so both the getter and the setter below go to
        // the delegate.
        return translationService.getDefaultCategory();
    }

    @Override
    public void setDefaultCategory(final String category) {
        translationService.setDefaultCategory(category);
    }

    @Override
    public TranslationService.TranslationServiceInfo getTranslationServiceInfo() {
        // Service info comes from the delegate, so a wrapper describes itself exactly as the
        // service it wraps.
        return translationService.getTranslationServiceInfo();
    }

    @Override
    public String createTranslationJob(
            final String name, final String description, final String sourceLanguage, final String targetLanguage,
            final Date dueDate, final TranslationState translationState, final TranslationMetadata translationMetadata) throws TranslationException {
        // All seven arguments are passed through, and the returned id is the delegate's own. The
        // job-level calls below hand such ids back to it unchanged.
        return translationService.createTranslationJob(name, description, sourceLanguage, targetLanguage, dueDate, translationState, translationMetadata);
    }

    @Override
    public void updateTranslationJobMetadata(
            final String translationJobID, final TranslationMetadata translationMetadata, final TranslationMethod translationMethod) throws TranslationException {
        translationService.updateTranslationJobMetadata(translationJobID, translationMetadata, translationMethod);
    }

    @Override
    public String uploadTranslationObject(
            final String translationJobID, final TranslationObject translationObject) throws TranslationException {
        return translationService.uploadTranslationObject(translationJobID, translationObject);
    }

    @Override
    public TranslationScope getFinalScope(final String translationJobId) throws TranslationException {
        // Scope, job state and job status are all answered by the delegate for the given job id.
        return translationService.getFinalScope(translationJobId);
    }

    @Override
    public TranslationStatus updateTranslationJobState(final String jobId, final TranslationState translationState) throws TranslationException {
        return translationService.updateTranslationJobState(jobId, translationState);
    }

    @Override
    public TranslationStatus getTranslationJobStatus(final String translationJobId) throws TranslationException {
        return translationService.getTranslationJobStatus(translationJobId);
    }

    @Override
    public CommentCollection<Comment> getTranslationJobCommentCollection(final String translationJobId) throws TranslationException {
        // Job comments are read from and added through the delegate; this class stores none.
        return translationService.getTranslationJobCommentCollection(translationJobId);
    }

    @Override
    public void addTranslationJobComment(final String translationJobId, final Comment comment) throws TranslationException {
        translationService.addTranslationJobComment(translationJobId, comment);
    }

    @Override
    public InputStream getTranslatedObject(
            final String translationJobId, final TranslationObject translationObject) throws TranslationException {
        // The stream comes straight from the delegate. This method neither reads it nor closes it,
        // which leaves that to the caller.
        return translationService.getTranslatedObject(translationJobId, translationObject);
    }

    @Override
    public TranslationStatus updateTranslationObjectState(
            final String translationJobId, final TranslationObject translationObject, final TranslationState translationObjectState) throws TranslationException {
        // BulkTranslationService calls this once per object from its loop, so the delegate's
        // single-object update handles each batch entry.
        return translationService.updateTranslationObjectState(translationJobId, translationObject, translationObjectState);
    }

    @Override
    public TranslationStatus getTranslationObjectStatus(
            final String translationJobId, final TranslationObject translationObject) throws TranslationException {
        // BulkTranslationService's status loop likewise calls this once per object.
        return translationService.getTranslationObjectStatus(translationJobId, translationObject);
    }

    @Override
    public TranslationStatus[] updateTranslationObjectsState(final String translationJobID,
            final TranslationObject[] translationObjects,  final TranslationState[] translationObjectStates) throws TranslationException {
        // BulkTranslationService overrides this and never reaches it. A subclass that keeps this
        // method passes both arrays whole to the delegate.
        return translationService.updateTranslationObjectsState(translationJobID, translationObjects, translationObjectStates);
    }

    @Override
    public TranslationStatus[] getTranslationObjectsStatus(final String translationJobID,
            final TranslationObject[] translationObjects) throws TranslationException {
        // Forwarded whole unless a subclass overrides it, as BulkTranslationService does.
        return translationService.getTranslationObjectsStatus(translationJobID, translationObjects);
    }

    @Override
    public CommentCollection<Comment> getTranslationObjectCommentCollection(
            final String translationJobID, final TranslationObject translationObject) throws TranslationException {
        // Object comments, like job comments, are read and added only through the delegate.
        return translationService.getTranslationObjectCommentCollection(translationJobID, translationObject);
    }

    @Override
    public void addTranslationObjectComment(
            final String translationJobID, final TranslationObject translationObject, final Comment comment) throws TranslationException {
        translationService.addTranslationObjectComment(translationJobID, translationObject, comment);
    }
}
