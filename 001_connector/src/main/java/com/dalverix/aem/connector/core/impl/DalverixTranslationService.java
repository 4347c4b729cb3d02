/*
 * Connects AEM's Granite translation service contract to the Dalverix platform through a
 * DalverixFacade. Jobs are created after mapping AEM locale codes through the available-languages
 * map. Objects are uploaded in one of two ways: supported assets and DITA files go up as raw
 * streams, and everything else goes up as a resource built by the property-mapping service.
 * Translated files come back by the same split, with the property-mapped kind passed through
 * removeCustomizations. Facade Status values are turned into AEM TranslationStatus values, cancel
 * states delete remote jobs or files, and an object with a non-null id is treated as already
 * uploaded.
 */
package com.dalverix.aem.connector.core.impl;

import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationConstants;
import com.adobe.granite.translation.api.TranslationConstants.ContentType;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationMetadata;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationScope;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationState;
import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingException;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingTranslationService;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationDetailsManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade.Resource;
import com.dalverix.aem.connector.core.impl.DalverixFacade.Status;
import com.dalverix.aem.connector.core.impl.DalverixFacade.Type;
import com.dalverix.aem.connector.core.impl.integration.NoTranslatableContentException;
import com.dalverix.aem.connector.core.impl.integration.NotSupportedFormatException;
import com.dalverix.aem.connector.core.impl.integration.platform.DalverixSupport;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TranslationService} implementation to integrate with Dalverix
 */

class DalverixTranslationService extends AbstractDalverixHumanTranslationService implements TranslationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixTranslationService.class);

    /**
     * Used by logNoFoundException for not-found failures; SLF4J fills the {} placeholder with the
     * API exception's message.
     */
    public static final String FAILED_TO_GET_OBJECT_LOG_MESSAGE_FORMAT = "Failed to get object: \"{}\"";

    /**
     * Passed to every facade call except job creation, and it answers direction checks; its
     * language mapping also goes to the superclass in the constructor.
     */
    private final DalverixCloudConfig cloudConfig;
    private final DalverixFacade facade;

    /**
     * Not final, but assigned only in the constructor. It builds upload resources for objects that
     * are neither supported assets nor DITA, and it strips customizations from their translations.
     */
    private PropertyMappingTranslationService propertyMappingTranslationService;
    /**
     * Also assigned only in the constructor. It decides each object's TranslationObjectType and
     * stores job metadata after a remote job is created.
     */
    private TranslationDetailsManager translationDetailsManager;

    /**
     * cloudConfig is dereferenced in the super call, so a null config fails before any field is
     * set.
     */
    DalverixTranslationService(@Nonnull DalverixCloudConfig cloudConfig, String name, String label, TranslationConfig config, DalverixFacade facade, PropertyMappingTranslationService propertyMappingTranslationService, TranslationDetailsManager translationDetailsManager) {
        super(cloudConfig.getLanguageMapping(), name, label, config);
        this.cloudConfig = cloudConfig;
        this.facade = facade;
        this.propertyMappingTranslationService = propertyMappingTranslationService;
        this.translationDetailsManager = translationDetailsManager;
    }

    /**
     * Create a new Translation Job and write its metadata.
     * @param state can be null
     * @param jobMetadata can be null
     */
    @Override
    public String createTranslationJob(String name, String description, String sourceLanguage, String targetLanguage, Date dueDate, TranslationState state, TranslationMetadata jobMetadata) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#createTranslationJob({}, .., {}, {}, ..)", name, sourceLanguage, targetLanguage);

        // Both codes are mapped before any remote call, so a locale with no entry in the
        // available-languages map throws NOT_SUPPORTED_LANG_DIRECTION and no job is created on
        // Dalverix.
        String dalverixSourceLanguageCode = mapToDalverixLocaleCode(sourceLanguage);
        String dalverixTargetLanguageCode = mapToDalverixLocaleCode(targetLanguage);

        // Holds the remote id once the facade returns. It is still returned if writing metadata
        // fails afterwards.
        String jobId = null;
        try {
            jobId = facade.createTranslationJob(dalverixSourceLanguageCode, dalverixTargetLanguageCode);
            // Runs only after the remote job exists, so the stored metadata carries the real job
            // id together with the unmapped AEM language codes.
            translationDetailsManager.writeTranslationJobMetadata(name, jobId, sourceLanguage, targetLanguage);
        } catch (DalverixException e) {
            LOGGER.error("Failed to create translation job jobName=\"{}\" sourceLanguage=\"{}\" targetLanguage=\"{}\":", name, sourceLanguage, targetLanguage, e);
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        } catch (TranslationProjectException e) {
            // A metadata failure is logged but not rethrown, so the caller still gets the job id
            // and the remote job stays in place without stored metadata.
            LOGGER.error("Failed to write translation job metadata jobName=\"{}\" sourceLanguage=\"{}\" targetLanguage=\"{}\":", name, sourceLanguage, targetLanguage, e);
        }
        return jobId;
    }

    /**
     * Not implemented.
     */
    @Override
    public void updateTranslationJobMetadata(String jobId, TranslationMetadata jobMetadata, TranslationConstants.TranslationMethod translationMethod) {
        LOGGER.trace("In DalverixTranslationService#updateTranslationJobMetadata({},...)", jobId);
        // Nothing is sent or stored and no exception is thrown, so callers carry on as if the
        // update succeeded.
        LOGGER.warn("Could not update translation Job metadata: feature is not implemented.");
    }

    @Override
    public String uploadTranslationObject(String jobId, TranslationObject translationObject) throws TranslationException {
        // translationObject must be non-null, because its getters are evaluated for the trace
        // arguments before the try block.
        LOGGER.trace("In DalverixTranslationService#uploadTranslationObject({}, \"{}\"[{}])", jobId, translationObject.getTitle(), translationObject.getTranslationObjectSourcePath());
        try {
            // The type chooses the upload path: supported assets as raw files, DITA as raw files,
            // anything else through property mapping.
            TranslationObjectType type = translationDetailsManager.getObjectType(translationObject);

            if (type == TranslationObjectType.ASSET) {
                String mimeType = translationObject.getMimeType();

                // An ASSET with a blank or unknown MIME type does not return here. It falls
                // through to the DITA check and then to property mapping, whose exceptions are
                // handled by the catches below.
                if (StringUtils.isNotBlank(mimeType) && DalverixSupport.FILE_TYPE_BY_MIME.containsKey(mimeType)) {
                    LOGGER.trace("Asset mime=\"{}\" is going to be uploaded, objectTitle=\"{}\" objectPath=\"{}\" jobId=\"{}\"", mimeType, translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId);
                    // The adapter wraps the object's own input stream, tagged with the facade's
                    // ASSET type and with the AEM-side object type.
                    Resource resource = new TranslationObjectToResourceAdapter(translationObject, translationObject.getTranslationObjectInputStream(), Type.ASSET, type);
                    return facade.uploadFile(cloudConfig, jobId, resource);
                } else {
                    LOGGER.warn("Asset mime=\"{}\" is not supported, objectTitle=\"{}\" objectPath=\"{}\" jobId=\"{}\"", mimeType, translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId);
                }
            }

            Resource resource;
            // DITA is detected either by type or by a case-insensitive path suffix. For example, a
            // page object at "/guides/intro.DITAMAP" is sent raw rather than through property
            // mapping.
            if (type == TranslationObjectType.DITA || isPathForDita(translationObject.getTranslationObjectSourcePath())) {
                LOGGER.trace("DITA asset is going to be uploaded, objectTitle=\"{}\" objectPath=\"{}\" jobId=\"{}\"", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId);
                resource = new TranslationObjectToResourceAdapter(translationObject, translationObject.getTranslationObjectInputStream(), Type.DITA, type);
            } else {
                // Any other object, including an unsupported-MIME asset without a DITA suffix,
                // becomes a resource built from its mapped properties.
                resource = propertyMappingTranslationService.getTranslationResource(translationObject, type);
            }

            return facade.uploadFile(cloudConfig, jobId, resource);

        } catch (NotSupportedFormatException e) {
            // Unsupported format and no-content cases are logged at info and swallowed, so the
            // method ends with a null return instead of failing the job. These catches sit before
            // the broader ones so they are matched first.
            LOGGER.info("Skipped file objectTitle=\"{}\" objectPath=\"{}\" jobId=\"{}\": due message=\"{}\"", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e.getMessage());
        } catch (NoTranslatableContentException e) {
            LOGGER.info("Failed to upload file objectTitle=\"{}\" objectPath=\"{}\" jobId=\"{}\", no source strings found. \"{}\"", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e.getMessage());
        } catch (PropertyMappingException e) {
            LOGGER.error("Failed to apply Dalverix property mappings for file objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\"", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
            // Mapping errors are wrapped as GENERAL_EXCEPTION with a fixed message, and the cause
            // is kept.
            throw new TranslationException("Failed to apply Dalverix property mappings", e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        } catch (DalverixException e) {
            LOGGER.error("Failed to upload translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        } catch (Exception e) {
            // Any remaining exception, including runtime ones, is logged with its stack trace and
            // wrapped so callers see only TranslationException.
            LOGGER.error("Couldn't upload translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        }
        // Reached only after one of the two swallowed cases above; every successful path returns
        // the facade's upload result.
        return null;
    }

    /**
     * Dalverix doesn't support scoping
     * @return empty result
     */
    @Override
    public TranslationScope getFinalScope(String jobId) {
        LOGGER.trace("In DalverixTranslationService#getFinalScope({})", jobId);
        LOGGER.warn("Scoping is not supported by Dalverix. Empty result will be returned.");
        // A new, stateless empty scope is built on each call.
        return new DummyTranslationScope();
    }

    @Override
    public TranslationStatus updateTranslationJobState(String jobId, TranslationState state) throws TranslationException {
        // state must be non-null, because getStatus is called for the trace and for both checks
        // below.
        LOGGER.trace("In DalverixTranslationService#updateTranslationJobState({}, {})", jobId, state.getStatus());

        // Only CANCEL reaches Dalverix, by deleting the whole remote job. SCOPE_REQUESTED is
        // rejected. Every other status is echoed back unchanged without asking the platform.
        if (state.getStatus() == TranslationStatus.CANCEL) {
            try {
                facade.deleteTranslationJob(cloudConfig, jobId);
            } catch (DalverixException e) {
                LOGGER.error("Failed to delete translation job jobId=\"{}\":", jobId, e);
                throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
            } catch (Exception e) {
                LOGGER.error("Couldn't delete translation job jobId=\"{}\":", jobId, e);
                throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
            }
        } else if (state.getStatus() == TranslationStatus.SCOPE_REQUESTED) {
            throw new TranslationException("Dalverix does not support scoping", TranslationException.ErrorCode.SERVICE_NOT_IMPLEMENTED);
        }

        return state.getStatus();
    }

    @Override
    public TranslationStatus getTranslationJobStatus(String jobId) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#getTranslationJobStatus({})", jobId);

        // A null or empty job id means no remote job exists yet, so DRAFT is returned without
        // calling Dalverix.
        if (StringUtils.isEmpty(jobId)) {
            return TranslationStatus.DRAFT;
        }

        try {
            // The remote status goes through toTranslationStatus. Any value other than NA or
            // IN_PROGRESS is reported as TRANSLATED.
            Status jobStatus = facade.getJobStatus(cloudConfig, jobId);
            return toTranslationStatus(jobStatus);
        } catch (DalverixException e) {
            LOGGER.error("Failed to get translation job status jobId=\"{}\":", jobId, e);
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        } catch (Exception e) {
            LOGGER.error("Couldn't get translation job status jobId=\"{}\":", jobId, e);
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        }
    }

    @Override
    public InputStream getTranslatedObject(String jobId, TranslationObject translationObject) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#getTranslatedObject(..., {})", translationObject.getId());

        try {
            // The file is fetched by the object's id before its type is checked, so the remote
            // download happens even for an asset that is then rejected.
            InputStream stream = facade.getTranslatedFile(cloudConfig, jobId, translationObject.getId());
            TranslationObjectType type = translationDetailsManager.getObjectType(translationObject);

            if (type == TranslationObjectType.ASSET) {
                String mimeType = translationObject.getMimeType();

                // Uses the same MIME test as uploadTranslationObject, so only assets that could
                // have gone up raw are handed back raw.
                if (StringUtils.isNotBlank(mimeType) && DalverixSupport.FILE_TYPE_BY_MIME.containsKey(mimeType)) {
                    return stream;
                } else {
                    LOGGER.error("Couldn't download translation object with unknown MIME type mime=\"{}\" objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", mimeType, translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId);
                    // The already opened stream is closed before throwing so it is not left open.
                    // A failure to close is only logged at debug, so the exception below is still
                    // raised.
                    try {
                        stream.close();
                    } catch (IOException closeException) {
                        LOGGER.debug("Failed to close translated content stream jobId=\"{}\":", jobId, closeException);
                    }
                    throw new TranslationException("Couldn't download translation object with unknown MIME type", TranslationException.ErrorCode.NOT_SUPPORTED_FORMAT);
                }
            } else {
                // For non-assets, DITA content is returned as fetched. Other content is passed
                // through removeCustomizations, which mirrors the property-mapping branch used at
                // upload.
                if (type == TranslationObjectType.DITA || isPathForDita(translationObject.getTranslationObjectSourcePath())) {
                    return stream;
                } else {
                    return propertyMappingTranslationService.removeCustomizations(stream);
                }
            }
        } catch (PropertyMappingException e) {
            LOGGER.error("Failed to remove property mappings customizations objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
            throw new TranslationException("Failed to remove property mappings customizations", e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        } catch (DalverixException e) {
            // When the cause is a not-found API error, logNoFoundException has already logged a
            // short line, so the full stack trace is skipped. The exception is rethrown either
            // way.
            if (!logNoFoundException(e)) {
                LOGGER.error("Failed to get translated content objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
            }
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        } catch (Exception e) {
            LOGGER.error("Couldn't get translated content objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        }
    }

    @Override
    public TranslationStatus updateTranslationObjectState(String jobId, TranslationObject translationObject, TranslationState translationState) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#updateTranslationObjectState(..., {}, {})", translationObject.getId(), translationState.getStatus());

        // Only CANCEL has an effect here, and the incoming status is returned in every case.
        if (translationState.getStatus() == TranslationStatus.CANCEL) {
            // An object with no id has nothing on Dalverix to delete, so only a debug line is
            // written.
            if (wasUploaded(translationObject)) {
                try {
                    facade.deleteFile(cloudConfig, jobId, translationObject.getId());
                } catch (DalverixException e) {
                    // Follows the same not-found logging rule as getTranslatedObject before
                    // wrapping the failure.
                    if (!logNoFoundException(e)) {
                        LOGGER.error("Failed to delete file objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
                    }
                    throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
                } catch (Exception e) {
                    LOGGER.error("Couldn't delete file objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
                    throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
                }
            } else {
                LOGGER.debug("Translation Object objectPath=\"{}\", jobId=\"{}\" has never been sent for translation. No need to cancel it.", translationObject.getTranslationObjectSourcePath(), jobId);
            }
        }

        return translationState.getStatus();
    }

    @Override
    public TranslationStatus getTranslationObjectStatus(String jobId, TranslationObject translationObject) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#getTranslationObjectStatus(..., {})", translationObject.getId());

        // CANCEL, APPROVED or REJECTED objects are answered from their stored job state without a
        // remote call. This needs getTranslationJobMetadata and its state to be non-null.
        if (isInTerminalState(translationObject)) {
            TranslationStatus currentStatus = translationObject.getTranslationJobMetadata().getTranslationState().getStatus();
            LOGGER.info("Translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\" is already in {} state. Nothing to do.", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, currentStatus);
            return currentStatus;
        }

        // Only objects with an id are queried remotely. An object with no id is reported as
        // READY_FOR_REVIEW, so it does not wait for a translation that will never arrive.
        if (wasUploaded(translationObject)) {
            try {
                Status status = facade.getObjectStatus(cloudConfig, jobId, translationObject.getId());
                return toTranslationStatus(status);
            } catch (DalverixException e) {
                if (!logNoFoundException(e)) {
                    LOGGER.error("Failed to get translation object status objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
                }
                throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
            } catch (Exception e) {
                LOGGER.error("Couldn't get translation object status objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
                throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
            }
        } else {
            LOGGER.info("Translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\": has never been sent for translation. Marking it as Ready for Review.", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId);
            return TranslationStatus.READY_FOR_REVIEW;
        }
    }

    private static boolean isInTerminalState(TranslationObject translationObject) {
        TranslationStatus status = translationObject.getTranslationJobMetadata().getTranslationState().getStatus();
        // Only these three statuses count as terminal. For example, TRANSLATED still leads to a
        // remote status query.
        return status == TranslationStatus.CANCEL || status == TranslationStatus.APPROVED || status == TranslationStatus.REJECTED;
    }

    private static boolean wasUploaded(TranslationObject translationObject) {
        // Any non-null id, even an empty string, counts as uploaded.
        return translationObject.getId() != null;
    }

    @Override
    public Map<String, String> supportedLanguages() {
        LOGGER.trace("In DalverixTranslationService#supportedLanguages()");
        // Returns a read-only view, so callers cannot change the map behind getAvailableLanguages
        // through it.
        return Collections.unmodifiableMap(getAvailableLanguages());
    }

    @Override
    public boolean isDirectionSupported(String sourceLanguage, String targetLanguage) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#isDirectionSupported({}, {})", sourceLanguage, targetLanguage);
        try {
            // Only a DalverixException from the config is wrapped. Any other exception propagates
            // as it is.
            return cloudConfig.isDirectionSupported(sourceLanguage, targetLanguage);
        } catch (DalverixException e) {
            LOGGER.error("Failed to check if direction of translation supported sourceLanguage=\"{}\" targetLanguage=\"{}\":", sourceLanguage, targetLanguage, e);
            throw new TranslationException(e.getMessage(), e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        }
    }

    @Override
    public String detectLanguage(String detectSource, ContentType contentType) throws TranslationException {
        LOGGER.trace("In DalverixTranslationService#detectLanguage({}, {})", detectSource, contentType);
        // Always throws SERVICE_NOT_IMPLEMENTED, whatever the input.
        throw new TranslationException("Dalverix does not support language detection", TranslationException.ErrorCode.SERVICE_NOT_IMPLEMENTED);
    }

    /**
     * Used for both source and target codes, despite the variable name below. The AEM code is the
     * lookup key and the Dalverix code is the value. A missing key and a null value both throw
     * with the offending code in the message.
     */
    private String mapToDalverixLocaleCode(String localeCode) throws TranslationException {
        Map<String, String> availableLanguages = getAvailableLanguages();
        String dalverixSourceLanguageCode = availableLanguages.get(localeCode);
        if (dalverixSourceLanguageCode == null) {
            throw new TranslationException("Locale " + localeCode + " is not supported", TranslationException.ErrorCode.NOT_SUPPORTED_LANG_DIRECTION);
        }
        return dalverixSourceLanguageCode;
    }

    /**
     * NA maps to COMMITTED_FOR_TRANSLATION and IN_PROGRESS maps to TRANSLATION_IN_PROGRESS. Every
     * other value, including null since the checks use ==, maps to TRANSLATED.
     */
    private static TranslationStatus toTranslationStatus(DalverixFacade.Status status) {
        if (status == Status.NA){
            return TranslationConstants.TranslationStatus.COMMITTED_FOR_TRANSLATION;
        } else if (status == Status.IN_PROGRESS) {
            return TranslationConstants.TranslationStatus.TRANSLATION_IN_PROGRESS;
        } else {
            return TranslationStatus.TRANSLATED;
        }
    }

    /**
     * Returns true only when the wrapped cause is a NotFoundErrorException, after logging just its
     * message. Callers use the result to decide whether to also log the full error.
     */
    private static boolean logNoFoundException(DalverixException caught) {
        if (caught.getCause() != null && caught.getCause() instanceof NotFoundErrorException) {
            NotFoundErrorException apiException = (NotFoundErrorException) caught.getCause();
            LOGGER.error(FAILED_TO_GET_OBJECT_LOG_MESSAGE_FORMAT, apiException.getMessage());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The suffix check ignores case, and a null path yields false from StringUtils. For example,
     * "topic.Dita" matches while "topic.dita.xml" does not.
     */
    private static boolean isPathForDita(String path) {
        return StringUtils.endsWithIgnoreCase(path, ".dita") ||
               StringUtils.endsWithIgnoreCase(path, ".ditamap");
    }

    /**
     * Reports zero words, images and videos and an empty immutable map, which is the answer
     * getFinalScope gives because scoping is not supported.
     */
    private static class DummyTranslationScope implements TranslationScope {
        @Override public int getWordCount() {return 0;}
        @Override public int getImageCount() { return 0; }
        @Override public int getVideoCount() {return 0;}
        @Override public Map<String, String> getFinalScope() {return Collections.emptyMap();}
    }
}
