/*
 * Wraps another TranslationService and overrides the two bulk methods so that they loop over the
 * objects one at a time instead of forwarding the whole array. Each object goes through the
 * single-object method inherited from DelegatingTranslationService, which forwards to the wrapped
 * service. A TranslationException for one object is logged and recorded as ERROR_UPDATE in that
 * object's slot, and the loop carries on with the rest. Every other call is forwarded unchanged by
 * the parent class.
 */
package com.dalverix.aem.connector.core.impl;

import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkTranslationService extends DelegatingTranslationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BulkTranslationService.class);

    public BulkTranslationService(final TranslationService translationService) {
        super(translationService);
    }

    /**
     * Statuses come back in the same order as translationObjects. translationObjectStates must be
     * at least as long, or indexing it throws ArrayIndexOutOfBoundsException. For example, three
     * objects where the second fails give {s1, ERROR_UPDATE, s3}.
     */
    @Override
    public TranslationStatus[] updateTranslationObjectsState(final String translationJobID,
                                                             final TranslationObject[] translationObjects,
                                                             final TranslationState[] translationObjectStates) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#updateTranslationObjectsState({},...)", translationJobID);
        final TranslationStatus[] statuses = new TranslationStatus[translationObjects.length];
        for (int i = 0; i < translationObjects.length; i++) {
            final TranslationObject translationObject = translationObjects[i];
            final TranslationState translationState = translationObjectStates[i];
            // Only TranslationException is caught, so a runtime exception from any one object
            // aborts the whole loop.
            try {
                statuses[i] = updateTranslationObjectState(translationJobID, translationObject, translationState);
            } catch (final TranslationException e) {
                LOGGER.error("Failed to update status of translation object '{}':", translationObject.getTitle(), e);
                statuses[i] = TranslationStatus.ERROR_UPDATE;
            }
        }

        return statuses;
    }

    /**
     * Same per-object loop as the update method, so one failing lookup does not hide the statuses
     * of the other objects.
     */
    @Override
    public TranslationStatus[] getTranslationObjectsStatus(final String translationJobID,
                                                           final TranslationObject[] translationObjects) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#getTranslationObjectsStatus({},...)", translationJobID);
        final TranslationStatus[] statuses = new TranslationStatus[translationObjects.length];
        for (int i = 0; i < translationObjects.length; i++) {
            final TranslationObject translationObject = translationObjects[i];
            try {
                statuses[i] = getTranslationObjectStatus(translationJobID, translationObject);
            } catch (final TranslationException e) {
                LOGGER.error("Failed to get status of translation object '{}':", translationObject.getTitle(), e);
                // A failed read is also reported as ERROR_UPDATE, the same value used when an
                // update fails.
                statuses[i] = TranslationStatus.ERROR_UPDATE;
            }
        }
        return statuses;
    }
}
