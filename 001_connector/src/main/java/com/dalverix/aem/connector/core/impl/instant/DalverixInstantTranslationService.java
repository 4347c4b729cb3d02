/*
 * Exposes instant machine translation through the translation service API by forwarding each
 * request to the facade, with cloudConfig passed on every facade call except job creation. String
 * requests all go through translateArray, which pairs each returned string with its source by
 * index. File work follows a job flow: createTranslationJob gets a job id from the facade,
 * uploadTranslationObject sends each object's stream, and getTranslatedObject,
 * updateTranslationObjectState and getTranslationObjectStatus address the file by the object's id.
 * Job-level status is answered locally without contacting the facade, while per-object status is
 * asked of the facade only for uploaded objects that are not yet in a terminal state. Facade
 * failures are logged and rethrown as TranslationException with GENERAL_EXCEPTION.
 */
package com.dalverix.aem.connector.core.impl.instant;

import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationConstants;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationException.ErrorCode;
import com.adobe.granite.translation.api.TranslationMetadata;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationResult;
import com.adobe.granite.translation.api.TranslationScope;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationState;
import com.adobe.granite.translation.core.common.TranslationResultImpl;
import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingException;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationDetailsManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.AbstractDalverixTranslationService;
import com.dalverix.aem.connector.core.impl.DalverixFacade.Resource;
import com.dalverix.aem.connector.core.impl.DalverixFacade.Status;
import com.dalverix.aem.connector.core.impl.DalverixFacade.Type;
import com.dalverix.aem.connector.core.impl.TranslationObjectToResourceAdapter;
import com.dalverix.aem.connector.core.impl.integration.NoTranslatableContentException;
import com.dalverix.aem.connector.core.impl.integration.NotSupportedFormatException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translation Service implementation which delegates translation to Dalverix's
 * instant translation APIs. Requires that a translation service is created with
 * a config object that implements the {@link DalverixCloudConfig} class.
 *
 */
class DalverixInstantTranslationService extends AbstractDalverixTranslationService implements TranslationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(
			DalverixInstantTranslationService.class);

	/**
	 * Used by every facade call in this class except createTranslationJob, which sends only the
	 * language codes.
	 */
	private final DalverixCloudConfig cloudConfig;
	private final InstantDalverixFacade facade;
	private final TranslationDetailsManager translationDetailsManager;

	/**
	 * Constructor.
	 *
	 * @param cloudConfig Cloud config providing Dalverix API access.
	 * @param name Service name.
	 * @param serviceLabel Human-readable service label.
	 * @param translationConfig Translation configuration object.
	 * @param facade Dalverix API facade
	 * @param translationDetailsManager Provides translation object details such as the file type.
	 */
	DalverixInstantTranslationService(@Nonnull DalverixCloudConfig cloudConfig,
									   String name,
									   String serviceLabel,
									   TranslationConfig translationConfig,
									   InstantDalverixFacade facade,
									   TranslationDetailsManager translationDetailsManager) {
		// The translation method is fixed to MACHINE_TRANSLATION here, whatever method the caller
		// asked the factory for.
		super(cloudConfig, TranslationConstants.TranslationMethod.MACHINE_TRANSLATION,
				name, serviceLabel, translationConfig);

		this.cloudConfig = cloudConfig;
		this.facade = facade;
		this.translationDetailsManager = translationDetailsManager;
	}

	@Override
	public TranslationResult translateString(String sourceString, String sourceLanguage,
											 String targetLanguage, TranslationConstants.ContentType contentType, String contentCategory)
			throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#translateString({}, {}, {}, {}, {})",
				sourceString, sourceLanguage, targetLanguage, contentType, contentCategory);

		// Index 0 is safe to read because translateArray throws unless it returns exactly as many
		// results as inputs, which is one here.
		TranslationResult[] result = translateArray(
				new String[] {sourceString}, sourceLanguage, targetLanguage, contentType, contentCategory);
		return result[0];
	}

	@Override
	public TranslationResult[] translateArray(String[] strings, String sourceLanguage,
											  String targetLanguage, TranslationConstants.ContentType contentType, String contentCategory) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#translateArray([{}],...)", Arrays.toString(strings));
		try {
			// The facade works on the raw language strings; unlike createTranslationJob, no locale
			// mapping is applied.
			String[] translated = facade.translateArray(cloudConfig, strings, sourceLanguage, targetLanguage);
			// A count mismatch is treated as a failure because results are matched to sources
			// purely by position, so an extra string would index past strings and a missing one
			// would silently drop a source.
			if(translated.length != strings.length) {
				String errorMessage = "Failed to translate strings=\"" + Arrays.toString(strings) + "\" sourceLanguage=\"" + sourceLanguage + "\" targetLanguage=\"" + targetLanguage + "\". Source strings count=\"" + strings.length + "\", translation strings count=\"" + translated.length + "\"";
				LOGGER.error(errorMessage);
				throw new TranslationException(errorMessage, ErrorCode.GENERAL_EXCEPTION);
			}

			List<TranslationResult> result = new ArrayList<>();
			for(String translatedString : translated) {
				// Before each add, result.size() equals the current loop index, so translated[i]
				// is paired with strings[i]; for example, with inputs ["a","b"], the second pass
				// reads strings[1].
				result.add(new TranslationResultImpl(translatedString, sourceLanguage, targetLanguage, contentType, contentCategory, strings[result.size()], 0, null));
			}
			return result.toArray(new TranslationResult[0]);
		} catch (DalverixException e) {
			LOGGER.error("Failed translate strings=\"{}\" sourceLanguage=\"{}\" targetLanguage=\"{}\":", Arrays.toString(strings), sourceLanguage, targetLanguage, e);
			// Keeps the facade's message and the original cause, so callers see the Dalverix error
			// text under a GENERAL_EXCEPTION code.
			throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
		}
	}

	@Override
	public String createTranslationJob(String name, String description, String sourceLanguage,
									   String targetLanguage, Date dueDate, TranslationState state,
									   TranslationMetadata jobMetadata) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#createTranslationJob({}, .., {}, {}, ..)",
				name, sourceLanguage, targetLanguage);
		// Both codes go through the base class mapping; name, description, dueDate, state and
		// jobMetadata do not reach the facade, and name appears only in the error log.
		String dalverixSourceLanguageCode = mapToDalverixLocaleCode(sourceLanguage);
		String dalverixTargetLanguageCode = mapToDalverixLocaleCode(targetLanguage);
		try {
			return facade.createTranslationJob(dalverixSourceLanguageCode, dalverixTargetLanguageCode);
		} catch (DalverixException e) {
			LOGGER.error("Failed to create translation job jobName=\"{}\" sourceLanguage=\"{}\" targetLanguage=\"{}\":", name, sourceLanguage, targetLanguage, e);
			throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
		}
	}

	@Override
	public void updateTranslationJobMetadata(String jobId, TranslationMetadata jobMetadata,
											 TranslationConstants.TranslationMethod translationMethod) {
		LOGGER.trace("In DalverixInstantTranslationService#updateTranslationJobMetadata({},...)", jobId);
		// Does nothing beyond the warning, so metadata changes are accepted without error but
		// never sent anywhere.
		LOGGER.warn("Could not update translation Job metadata: feature is not implemented.");
	}

	@Override
	public String uploadTranslationObject(String jobId, TranslationObject translationObject) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#uploadTranslationObject({}, \"{}\"[{}])",
				jobId, translationObject.getTitle(), translationObject.getTranslationObjectSourcePath());
		try {
			// The file type comes from the details manager, keyed by job id and source path, not
			// from the translation object itself.
			String translationObjectFileType = translationDetailsManager.getTranslationObjectDetails(jobId,
					translationObject.getTranslationObjectSourcePath()).getTranslationObjectFileType();
			// EnumUtils.getEnum returns null instead of throwing when the stored file type matches
			// no TranslationObjectType constant, so the adapter can receive a null type; the
			// resource is always marked as XML.
			Resource resource = new TranslationObjectToResourceAdapter(translationObject, translationObject.getTranslationObjectInputStream(), Type.XML, EnumUtils.getEnum(TranslationObjectType.class, translationObjectFileType));
			// Returns whatever identifier the facade assigns to the uploaded file.
			return facade.uploadFile(cloudConfig, jobId, resource);
		}
		catch (NotSupportedFormatException e) {
			// An unsupported format is logged at info level and returns null instead of throwing,
			// so that single object is skipped without failing the upload call.
			LOGGER.info("Skipped file objectTitle=\"{}\" objectPath=\"{}\" jobId=\"{}\": due message=\"{}\"", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e.getMessage());
			return null;
		} catch (NoTranslatableContentException e) {
			// Content with no source strings is handled the same way: logged at info level, with
			// null returned.
			LOGGER.info("Failed to upload file objectTitle=\"{}\" objectPath=\"{}\" jobId=\"{}\", no source strings found. \"{}\"", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e.getMessage());
			return null;
		} catch (PropertyMappingException e) {
			LOGGER.error("Failed to apply Dalverix property mappings for file objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\"", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
			// Replaces the message with a fixed one, while the original exception is kept as the
			// cause.
			throw new TranslationException("Failed to apply Dalverix property mappings", e, ErrorCode.GENERAL_EXCEPTION);
		} catch(DalverixException e) {
			LOGGER.error("Failed to upload translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
			throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
		} catch(Exception e) {
			// The final catch turns any other failure, including runtime exceptions from the
			// details manager or the adapter, into a TranslationException.
			LOGGER.error("Couldn't upload translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
			throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
		}

	}

	@Override
	public TranslationScope getFinalScope(String jobId) {
		LOGGER.trace("In DalverixInstantTranslationService#getFinalScope({})", jobId);
		LOGGER.warn("Scoping is not supported by Dalverix. Empty result will be returned.");

		// A new DummyTranslationScope is returned on every call, so no job is ever scoped by this
		// service.
		return new DummyTranslationScope();
	}

	@Override
	public TranslationStatus updateTranslationJobState(String jobId, TranslationState state) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#updateTranslationJobState({}, {})", jobId, state.getStatus());
		// The requested status is echoed back unchanged and nothing is sent to the facade.
		return state.getStatus();
	}

	@Override
	public TranslationStatus getTranslationJobStatus(String jobId) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#getTranslationJobStatus({})", jobId);
		// Every job reports TRANSLATED here; real progress is checked per object in
		// getTranslationObjectStatus.
		return TranslationStatus.TRANSLATED;
	}

	@Override
	public InputStream getTranslatedObject(String jobId, TranslationObject translationObject)
			throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#getTranslatedObject(..., {})", translationObject.getId());
		try {
			// Looks the file up by the translation object's id, not by the value returned from
			// uploadTranslationObject.
			return facade.getTranslatedFile(cloudConfig, jobId, translationObject.getId());
		} catch(DalverixException e) {
			// When logNoFoundException reports that it has already logged the error, the error log
			// is skipped; the exception is rethrown either way.
			if (!logNoFoundException(e)) {
				LOGGER.error("Failed to get translated content objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
			}
			throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
		} catch(Exception e) {
			LOGGER.error("Couldn't get translated content objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
			throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
		}
	}

	@Override
	public TranslationStatus updateTranslationObjectState(String jobId,
														  TranslationObject translationObject, TranslationState translationState) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#updateTranslationObjectState(..., {}, {})", translationObject.getId(), translationState.getStatus());
		// Only CANCEL triggers work; any other status is simply returned.
		if(TranslationStatus.CANCEL == translationState.getStatus()) {
			// An object that was never uploaded is not deleted, which avoids a facade call for a
			// file the service never received.
			if (wasUploaded(translationObject)) {
				try {
					facade.deleteFile(cloudConfig, jobId, translationObject.getId());
				} catch (DalverixException e) {
					if (!logNoFoundException(e)) {
						LOGGER.error("Failed to delete file objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
					}
					// A failed delete is rethrown, so the cancel request fails rather than
					// returning the CANCEL status.
					throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
				} catch (Exception e) {
					LOGGER.error("Couldn't delete file objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
					throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
				}
			} else {
				LOGGER.debug("Translation Object objectPath=\"{}\", jobId=\"{}\" has never been sent for translation. No need to cancel it.", translationObject.getTranslationObjectSourcePath(), jobId);
			}
		}
		return translationState.getStatus();
	}

	@Override
	public TranslationStatus getTranslationObjectStatus(String jobId,
														TranslationObject translationObject) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationService#getTranslationObjectStatus(..., {})", translationObject.getId());
		// Objects already in a terminal state return their stored status without a facade call.
		if (isInTerminalState(translationObject)) {
			TranslationStatus currentStatus = translationObject.getTranslationJobMetadata().getTranslationState().getStatus();
			LOGGER.info("Translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\" is already in {} state. Nothing to do.", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, currentStatus);
			return currentStatus;
		}
		if (wasUploaded(translationObject)) {
			try {
				Status status = facade.getObjectStatus(cloudConfig, jobId, translationObject.getId());
				// The facade's Status is converted by the base class toTranslationStatus.
				return toTranslationStatus(status);
			} catch (DalverixException e) {
				if (!logNoFoundException(e)) {
					LOGGER.error("Failed to get translation object status objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
				}
				throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
			} catch (Exception e) {
				LOGGER.error("Couldn't get translation object status objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\":", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId, e);
				throw new TranslationException(e.getMessage(), e, ErrorCode.GENERAL_EXCEPTION);
			}
		}
		LOGGER.info("Translation object objectTitle=\"{}\" objectPath=\"{}\", jobId=\"{}\": has never been sent for translation. Marking it as Ready for Review.", translationObject.getTitle(), translationObject.getTranslationObjectSourcePath(), jobId);
		// An object that is neither terminal nor uploaded is reported READY_FOR_REVIEW without
		// contacting the facade.
		return TranslationStatus.READY_FOR_REVIEW;
	}

}
