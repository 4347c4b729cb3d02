/*
 * Uploads AEM translation objects to Dalverix and answers status, download and delete requests for
 * them. An upload maps the locale codes and picks the cloud config for the object. It then checks
 * whether the stored Dalverix job is still usable and either sends into the stored batch, or
 * creates a job if needed and uploads through a fresh batch. Afterwards it queues republish
 * metadata and, when enabled, a background string move. Status, download and delete calls pick the
 * config from the AEM job's details and open a short-lived platform client per call, keyed by the
 * "aemJobId:resourceId" file URI that uploadFile returns.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.automation.impl.republish.RepublishMetadataWriter;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationDetailsManager;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationJobDetails;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationObjectDetails;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.TranslationStartedEvent;
import com.dalverix.aem.connector.core.impl.PseudoContentDownloadManager;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.jobs.JobUtil;
import com.dalverix.aem.connector.core.impl.integration.platform.move.AsyncMoveAllStringsService;
import com.dalverix.api.files.v2.pto.RetrievalType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi service behind DalverixFacade. It uploads AEM translation objects into Dalverix jobs and
 * batches, and it reads status, downloads translations and deletes files, picking per call the
 * cloud config for the object's Dalverix project or source locale.
 */
@Component(
		immediate = true,
		description = "Controls the last step of the \"request translation\" flow on the AEM side",
		metatype = true,
		label = "Dalverix - Dalverix Facade (Touch)"
)
@Service(DalverixFacade.class)
public class SynchronousDalverixFacade implements DalverixFacade {
	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronousDalverixFacade.class);

	/**
	 * Fallback used by activate when the auto.authorize property is absent.
	 */
	private static final boolean AUTO_AUTHORIZE_DEFAULT = false;
	@Property(
			label = "Auto authorize",
			description = "This option presets the \"Auto authorize\" checkbox in the \"Dalverix - Translate\" dialog. " +
					"It also manages content authorization for requests from the AEM \"References Panel\"",
			boolValue = AUTO_AUTHORIZE_DEFAULT
	)
	public static final String AUTO_AUTHORIZE_PROP = "auto.authorize";

	/**
	 * Fallback used by activate when the move.strings property is absent.
	 */
	private static final boolean MOVE_STRINGS_DEFAULT = false;
	@Property(
			label = "Move strings",
			description = "AEM creates a new file version on each upload, but the strings are shared across file versions. " +
									"By default, only new strings are attached to the requested job. " +
									"If checked, existing untranslated strings will be moved from other jobs to the requested job.",
			boolValue = MOVE_STRINGS_DEFAULT
	)
	public static final String MOVE_STRINGS_PROP = "move.strings";


	@Reference
	private TranslationEventBus translationEventBus;

	@Reference
	private DalverixPlatformClientFactory dalverixPlatformClientFactory;

	@Reference
	private JobApiClientFactory jobApiClientFactory;

	@Reference
	private TranslationDetailsManager translationDetailsManager;

	@Reference
	private PseudoContentDownloadManager pseudoContentDownloadManager;

	@Reference
	private RepublishMetadataWriter republishMetadataWriter;

	@Reference
	private AsyncMoveAllStringsService asyncMoveAllStringsService;

	/**
	 * Set only in activate; during upload it is ORed with each object's own auto-authorize flag,
	 * and autoAuthorize() exposes it to callers.
	 */
	private boolean autoAuthorize;

	/**
	 * When true, every upload carries moveStrings in the request and afterwards schedules an
	 * asynchronous move of untranslated strings into the job.
	 */
	private boolean moveStrings;

	/**
	 * Reads both flags from the component properties; an absent property yields the false default.
	 */
	@Activate
	protected void activate(Map<String, Object> properties) {
		autoAuthorize = PropertiesUtil.toBoolean(properties.get(AUTO_AUTHORIZE_PROP), AUTO_AUTHORIZE_DEFAULT);
		moveStrings = PropertiesUtil.toBoolean(properties.get(MOVE_STRINGS_PROP), MOVE_STRINGS_DEFAULT);
	}

	/**
	 * Each call publishes exactly one TranslationStartedEvent, after the id is generated and
	 * before it is returned.
	 */
	@Override
	public String createTranslationJob(final String dalverixSourceLanguage,
									   final String dalverixTargetLanguage) throws DalverixException {
		// Only a local 12-character alphanumeric id is made here. No Dalverix job is created.
		// That happens on the first upload that has no usable job uid.
		String jobId = RandomStringUtils.randomAlphanumeric(12);

		translationEventBus.publish(new TranslationStartedEvent());

		return jobId;
	}

	/**
	 * Returns the file URI under which the object is stored in Dalverix; the later status,
	 * download and delete calls take this value back.
	 */
	@Override
	public String uploadFile(final DalverixCloudConfig config, final String aemTranslationJobId, final Resource resource)
			throws DalverixException {
		// The resource path is preferred and the title is used only when there is no path.
		// Example: job id "Ab12Cd34Ef56" and path "/content/site/en/home" give fileUri
		// "Ab12Cd34Ef56:/content/site/en/home".
		Optional<String> resourcePath = resource.getPath();
		String resourceId = resourcePath.orElse(resource.getTitle());
		String fileUri = aemTranslationJobId + ':' + resourceId;

		TranslationObjectDetails translationObjectDetails =
				translationDetailsManager.getTranslationObjectDetails(aemTranslationJobId, resource);

		String aemSourceLocaleCode = translationObjectDetails.getAemSourceLanguage();
		// Both AEM locales must have entries in the passed config's mapping. An unmapped locale
		// throws LocaleNotSupportedException here, before the try block, so no error metadata is
		// enqueued for it.
		String sourceLanguage = mapToDalverixLocaleCode(aemSourceLocaleCode, config.getLanguageMapping());
		String targetLanguage = mapToDalverixLocaleCode(translationObjectDetails.getAemTargetLanguage(), config.getLanguageMapping());
		// An explicit Dalverix project uid wins over the config resolved by source locale.
		final DalverixCloudConfig sourceCloudConfig = StringUtils.isNotBlank(translationObjectDetails.getDalverixProjectUid()) ?
				config.getForProject(translationObjectDetails.getDalverixProjectUid()) :
				config.getForLocale(translationObjectDetails.getConfigSourceLocaleCode());

		// A blank stored uid makes getDalverixJob return null, which sends this upload down the
		// new-job path.
		String jobUid = translationObjectDetails.getDalverixJobUid();
		boolean authorize = autoAuthorize() || translationObjectDetails.isAutoAuthorize();
		Job job = getDalverixJob(jobUid, sourceCloudConfig, fileUri);
		// The old job's name is kept even when that job turns out unusable, so
		// uploadNativeAEMTranslation can build a suffixed name from it.
		String jobName = (job == null) ? null : job.getName();
		String batchUid = null;

		// A missing job, a failed lookup or any of these four states discards the stored job;
		// every other state keeps the job and its stored batch.
		if (job == null || Job.State.CANCELLED == job.getState() || Job.State.CLOSED == job.getState() ||
				Job.State.DELETED == job.getState() || Job.State.UNKNOWN == job.getState()) {
			if (job != null) {
				LOGGER.info("Currently specified job jobUid=\"{}\" has status=\"{}\" so new Dalverix job should be used",
						job.getUid(), job.getState().name());
			}
			// Clearing jobUid makes uploadNativeAEMTranslation create a job, and batchUid stays
			// null so the existing-batch path is skipped.
			jobUid = null;
		} else {
			// The stored batch is reused only while its job is usable; a blank batch uid still
			// leads to a new batch inside the existing job.
			batchUid = translationObjectDetails.getDalverixBatchUid();
		}

		// The request is mutable: the upload helpers fill in jobName, jobUid and batchUid, and the
		// code after the upload reads those values back.
		TranslationUploadRequest request = TranslationUploadRequest.builder()
				.jobId(aemTranslationJobId)
				.aemSourceLocaleCode(aemSourceLocaleCode)
				.aemTargetLocaleCode(translationObjectDetails.getAemTargetLanguage())
				.resource(resource)
				.fileUri(fileUri)
				.jobUid(jobUid)
				.batchUid(batchUid)
				.jobName(jobName)
				.projectUid(sourceCloudConfig.getProjectId())
				.dalverixSourceLocaleCode(sourceLanguage)
				.dalverixTargetLocaleCode(targetLanguage)
				.authorize(authorize)
				.moveStrings(moveStrings)
				.build();

		try {
			if (StringUtils.isNotEmpty(batchUid)) {
				uploadWithinBatch(request, sourceCloudConfig);
			} else {
				uploadNativeAEMTranslation(request, sourceCloudConfig);
			}
			// Success metadata is enqueued only after the upload returned without an exception.
			republishMetadataWriter.enqueue(fileUri, aemTranslationJobId, resource.getTranslationObjectType().name(), resourceId, translationObjectDetails.getAemTargetLanguage());
			// request.getJobUid() is read after the upload, so on the new-job path it is the uid
			// just created, not the discarded one.
			if (moveStrings) {
				asyncMoveAllStringsService.scheduleMove(sourceCloudConfig, sourceCloudConfig.getProjectId(), fileUri, request.getJobUid(), targetLanguage);
			}
		} catch (NoTranslatableContentException e) {
			throw e;
		} catch (Exception e) {
			// Every other failure, including a DalverixException from the helpers, is recorded as
			// error metadata with its message and rethrown wrapped in a new DalverixException.
			republishMetadataWriter.enqueueError(fileUri, aemTranslationJobId, resource.getTranslationObjectType().name(), resourceId, translationObjectDetails.getAemTargetLanguage(), e.getMessage());
			LOGGER.error("General error on upload file request for jobUid=\"{}\".", aemTranslationJobId, e);
			throw new DalverixException("General error on upload file request for jobUid=\"" + aemTranslationJobId + "\".", e);
		}

		return fileUri;
	}

	/**
	 * Returns null both when no uid is stored and when loading fails, and the caller treats either
	 * as no usable job, so a lookup error also leads to a new job. Each call opens and closes its
	 * own JobApiClient.
	 */
	private Job getDalverixJob(final String jobUid, final DalverixCloudConfig sourceCloudConfig, final String fileUri) {
		if (StringUtils.isNotBlank(jobUid)) {
			try (final JobApiClient jobApiClient = jobApiClientFactory.createClient(sourceCloudConfig)) {
				return jobApiClient.loadJob(jobUid);
			} catch (Exception e) {
				LOGGER.error("General error on checking a jobUid=\"{}\" for fileUri=\"{}\".", jobUid, fileUri, e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The first send targets the stored batch. If it fails with BatchIsNotSuitableException, the
	 * content stream is rewound, because the first attempt may have read from it, and the object
	 * goes into a new batch in the same job.
	 */
	private void uploadWithinBatch(final TranslationUploadRequest request, final DalverixCloudConfig sourceCloudConfig)
			throws DalverixException {
		try (final DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(sourceCloudConfig)) {
			platformClient.sendForTranslation(request);
		} catch (BatchIsNotSuitableException e) {
			LOGGER.info("Batch batchUid=\"{}\" for jobUid=\"{}\" is not suitable anymore. Trying to upload within new batch.",
					request.getBatchUid(), request.getJobUid());
			try {
				request.getResource().getContentStream().reset();
			} catch (IOException ex) {
				throw new DalverixException("Couldn't reset stream for file fileUri=\"" + request.getFileUri() +
						"\" batch batchUID=\"" + request.getBatchUid() + "\".", ex);
			}

			// Exceptions thrown here leave the catch block directly; the later catch clauses of
			// this try do not handle them.
			uploadWithinNewBatch(request, sourceCloudConfig);
			LOGGER.info("New batch batchUid=\"{}\" is used for uploading fileUri=\"{}\"", request.getBatchUid(), request.getFileUri());

			// Clearing the stored batch uid means later uploads of this AEM job find no batch uid
			// and take the new-batch path in uploadFile.
			translationDetailsManager.setTranslationProjectBatchUid(request.getJobId(), null);
		} catch (NoTranslatableContentException e) {
			LOGGER.error("No translatable content for file fileUri=\"{}\" to batch batchUID=\"{}\".",
					request.getFileUri(), request.getBatchUid(), e);
			throw e;
		} catch (Exception e) {
			throw new DalverixException("Couldn't upload file fileUri=\"" + request.getFileUri() +
					"\" to batch batchUID=\"" + request.getBatchUid() + "\".", e);
		}
	}

	/**
	 * Creates a Dalverix job only when the request has no job uid, then always uploads through a
	 * fresh batch.
	 */
	private void uploadNativeAEMTranslation(final TranslationUploadRequest request, final DalverixConfig config)
			throws DalverixException {
		String resourceId = request.getResource().getPath().orElse(request.getResource().getTitle());
		if (StringUtils.isEmpty(request.getJobUid())) {
			try (JobApiClient jobApiClient = jobApiClientFactory.createClient(config)) {
				// A blank carried-over name means no earlier job was loaded, so a name is
				// generated from the resource id; otherwise JobUtil adds a suffix to the old job's
				// name.
				String jobName = StringUtils.isBlank(request.getJobName()) ?
						JobUtil.generateJobName(resourceId) : JobUtil.enrichJobNameWithSuffix(request.getJobName());
				request.setJobName(jobName);
				// The job is created for exactly one target locale, the one mapped for this
				// object.
				String jobUid = jobApiClient.createJob(request.getJobName(),
						Collections.singletonList(request.getDalverixTargetLocaleCode()), null);
				request.setJobUid(jobUid);
				// Storing the new uid lets later uploads of the same AEM job load and reuse it
				// through getDalverixJob.
				translationDetailsManager.setTranslationProjectJobUid(request.getJobId(), request.getJobUid());
			} catch (Exception e) {
				throw new DalverixException("General error on creating a job for fileUri=\"" + request.getFileUri() + "\".", e);
			}
		}

		uploadWithinNewBatch(request, config);
	}

	/**
	 * Order matters: the batch is created first so that its uid is on the request
	 * sendForTranslation uses, and executeBatch runs only after the content is sent. The batch
	 * gets the request's authorize flag. On success the request keeps the new batch uid, which
	 * uploadWithinBatch logs.
	 */
	private void uploadWithinNewBatch(final TranslationUploadRequest request, final DalverixConfig config)
			throws DalverixException {
		String batchUid = null;
		try (final DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(config)) {
			batchUid = platformClient.createBatch(request.getProjectUid(), request.getJobUid(), request.isAuthorize());
			request.setBatchUid(batchUid);

			platformClient.sendForTranslation(request);
			platformClient.executeBatch(request.getProjectUid(), request.getBatchUid());
		} catch (NoTranslatableContentException e) {
			throw e;
		} catch (Exception e) {
			throw new DalverixException("Couldn't upload file fileUri=\"" + request.getFileUri() +
					"\" to job jobUID=\"" + request.getJobUid() + "\".", e);
		}

		request.setBatchUid(batchUid);
	}

	/**
	 * The target locale comes from the passed config's mapping and is resolved before the pseudo
	 * check, so an unmapped locale throws even for a pseudo job.
	 */
	@Override
	public Status getObjectStatus(final DalverixCloudConfig config,
								  final String aemTranslationJobId,
								  final String translationObjectId)
			throws DalverixException {

		TranslationJobDetails translationJobDetails = translationDetailsManager.getTranslationJobDetails(aemTranslationJobId);
		String targetAEMLanguage = translationJobDetails.getTargetLanguage();
		String targetLanguage = mapToDalverixLocaleCode(targetAEMLanguage, config.getLanguageMapping());

		// Pseudo jobs report completion without contacting Dalverix.
		if (translationJobDetails.isPseudo()) {
			return Status.COMPLETED;
		}

		// translationObjectId is the file URI that uploadFile returned.
		final DalverixCloudConfig sourceCloudConfig = getSourceCloudConfig(config, translationJobDetails);

		try (final DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(sourceCloudConfig)) {
			return platformClient.getStatus(
					sourceCloudConfig.getProjectId(), translationObjectId,
					targetLanguage);
		} catch (Exception e) {
			LOGGER.error("General error on checking status for fileUri=\"{}\".", translationObjectId, e);
			throw new DalverixException("General error on checking status for fileUri=\"" + translationObjectId + "\".", e);
		}
	}

	/**
	 * Unlike getObjectStatus there is no pseudo shortcut here; the platform is always queried.
	 */
	@Override
	public Status getJobStatus(final DalverixCloudConfig config,
							   final String aemTranslationJobId)
			throws DalverixException {
		TranslationJobDetails translationJobDetails = translationDetailsManager.getTranslationJobDetails(aemTranslationJobId);
		String targetAEMLanguage = translationJobDetails.getTargetLanguage();
		final DalverixCloudConfig sourceCloudConfig = getSourceCloudConfig(config, translationJobDetails);
		String targetLanguage = mapToDalverixLocaleCode(targetAEMLanguage, config.getLanguageMapping());

		try (final DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(sourceCloudConfig)) {
			// Queried by the AEM job id, not by a Dalverix job uid.
			return platformClient.getJobStatus(aemTranslationJobId, targetLanguage);
		} catch (Exception e) {
			LOGGER.error("General error on checking job status for jobUid=\"{}\".", aemTranslationJobId, e);
			throw new DalverixException("General error on checking job status for jobUid=\"" + aemTranslationJobId + "\".", e);
		}
	}

	@Override
	public InputStream getTranslatedFile(final DalverixCloudConfig config,
									final String aemTranslationJobId,
									final String fileUri)
			throws DalverixException {
		TranslationJobDetails translationJobDetails =
				translationDetailsManager.getTranslationJobDetails(aemTranslationJobId);
		String targetAEMLanguage = translationJobDetails.getTargetLanguage();
		final DalverixCloudConfig sourceCloudConfig = getSourceCloudConfig(config, translationJobDetails);
		// Here the locale is mapped with the resolved config's mapping, not the passed config's.
		String targetLanguage = mapToDalverixLocaleCode(targetAEMLanguage, sourceCloudConfig.getLanguageMapping());

		// Pseudo jobs fetch pseudo content and all other jobs fetch the published translation.
		RetrievalType retrievalType = translationJobDetails.isPseudo() ? RetrievalType.PSEUDO : RetrievalType.PUBLISHED;

		try (final DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(sourceCloudConfig)) {
			InputStream contentStream = platformClient.getTranslated(
					sourceCloudConfig.getProjectId(), fileUri, targetLanguage, retrievalType);

			// The delete runs after the download call and before the stream is returned, through
			// the overload that opens its own client.
			if (retrievalType == RetrievalType.PSEUDO && pseudoContentDownloadManager.shouldRemoveFileAfterDownload()) {
				deleteFile(sourceCloudConfig, fileUri);
			}
			// Completion is enqueued for pseudo and published downloads alike, and only when
			// neither the download nor the optional delete threw.
			republishMetadataWriter.enqueueCompletion(fileUri);

			return contentStream;
		} catch (Exception e) {
			LOGGER.error("General error on downloading translation for fileUri=\"{}\".", fileUri, e);
			throw new DalverixException("General error on downloading translation for fileUri=\"" + fileUri + "\".", e);
		}
	}

	/**
	 * Resolves the config from the AEM job's details, then hands off to the overload that takes a
	 * resolved config.
	 */
	@Override
	public void deleteFile(final DalverixCloudConfig config,
						   final String aemTranslationJobId,
						   final String fileUri)
			throws DalverixException {
		final TranslationJobDetails translationJobDetails =
				translationDetailsManager.getTranslationJobDetails(aemTranslationJobId);
		DalverixCloudConfig sourceCloudConfig = getSourceCloudConfig(config, translationJobDetails);

		deleteFile(sourceCloudConfig, fileUri);
	}

	/**
	 * Deletes every object id recorded for the AEM job through one client. The first failure ends
	 * the loop, so the remaining files stay in Dalverix, and the error is wrapped. An empty list
	 * opens and closes a client without deleting anything.
	 */
	@Override
	public void deleteTranslationJob(final DalverixCloudConfig config, final String aemTranslationJobId)
			throws DalverixException {
		final TranslationJobDetails translationJobDetails =
				translationDetailsManager.getTranslationJobDetails(aemTranslationJobId);
		DalverixCloudConfig sourceCloudConfig = getSourceCloudConfig(config, translationJobDetails);

		List<String> fileUris = translationJobDetails.getTranslationObjectIds();

		try (final DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(sourceCloudConfig)) {
			for (String fileUri : fileUris) {
				platformClient.delete(sourceCloudConfig.getProjectId(), fileUri);
			}
		} catch (Exception e) {
			LOGGER.error("General error on deleting a file for AEM job by jobId=\"{}\".", aemTranslationJobId, e);
			throw new DalverixException("General error on deleting a file for AEM job by jobId=\"" + aemTranslationJobId + "\".", e);
		}
	}

	@Override
	public boolean autoAuthorize() {
		return autoAuthorize;
	}

	/**
	 * Same precedence as in uploadFile but taken from the job: a non-blank project uid selects by
	 * project, otherwise the config is picked by the job's source locale.
	 */
	private DalverixCloudConfig getSourceCloudConfig(final DalverixCloudConfig config,
													  final TranslationJobDetails translationJobDetails) {
		return StringUtils.isNotBlank(translationJobDetails.getProjectUid()) ?
				config.getForProject(translationJobDetails.getProjectUid()) :
				config.getForLocale(translationJobDetails.getConfigSourceLocaleCode());
	}

	/**
	 * Exact key lookup in the configured AEM-to-Dalverix mapping. Example: with {"de" ->
	 * "de-DE"}, "de" maps to "de-DE", while "de_AT" throws.
	 */
	private String mapToDalverixLocaleCode(final String localeCode, final Map<String, String> availableMappings)
			throws LocaleNotSupportedException  {
		// A key that is present with a null value is treated like a missing key.
		String dalverixSourceLanguageCode = availableMappings.get(localeCode);

		if (dalverixSourceLanguageCode == null) {
			throw new LocaleNotSupportedException(String.format("Couldn't map AEM locale=\"%s\".", localeCode));
		}

		return dalverixSourceLanguageCode;
	}

	/**
	 * Takes an already resolved config and does no lookup; getTranslatedFile and the job-based
	 * deleteFile both end here.
	 */
	public void deleteFile(final DalverixCloudConfig config, final String fileUri) throws DalverixException {
		try (final DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(config)) {
			platformClient.delete(config.getProjectId(), fileUri);
		} catch (Exception e) {
			LOGGER.error("General error on deleting file by fileUri=\"{}\".", fileUri, e);
			throw new DalverixException("General error on deleting file by fileUri=\"" + fileUri + "\".", e);
		}
	}

	/**
	 * OSGi bind and unbind pairs for the references. Each unbind clears the field only while it
	 * still holds the instance being unbound, so a replacement that was bound first is not wiped
	 * out.
	 */
	protected void bindTranslationEventBus(final TranslationEventBus translationEventBus) {
		this.translationEventBus = translationEventBus;
	}

	protected void unbindTranslationEventBus(final TranslationEventBus bus) {
		if (this.translationEventBus == bus) {
			this.translationEventBus = null;
		}
	}

	protected void bindDalverixPlatformClientFactory(final DalverixPlatformClientFactory dalverixPlatformClientFactory) {
		this.dalverixPlatformClientFactory = dalverixPlatformClientFactory;
	}

	protected void unbindDalverixPlatformClientFactory(final DalverixPlatformClientFactory factory) {
		if (this.dalverixPlatformClientFactory == factory) {
			this.dalverixPlatformClientFactory = null;
		}
	}

	protected void bindJobApiClientFactory(final JobApiClientFactory jobApiClientFactory) {
		this.jobApiClientFactory = jobApiClientFactory;
	}

	protected void unbindJobApiClientFactory(final JobApiClientFactory factory) {
		if (this.jobApiClientFactory == factory) {
			this.jobApiClientFactory = null;
		}
	}

	protected void bindTranslationDetailsManager(final TranslationDetailsManager translationDetailsManager) {
		this.translationDetailsManager = translationDetailsManager;
	}

	protected void unbindTranslationDetailsManager(final TranslationDetailsManager manager) {
		if (this.translationDetailsManager == manager) {
			this.translationDetailsManager = null;
		}
	}

	protected void bindPseudoContentDownloadManager(final PseudoContentDownloadManager pseudoContentDownloadManager) {
		this.pseudoContentDownloadManager = pseudoContentDownloadManager;
	}

	protected void unbindPseudoContentDownloadManager(final PseudoContentDownloadManager manager) {
		if (this.pseudoContentDownloadManager == manager) {
			this.pseudoContentDownloadManager = null;
		}
	}

	protected void bindAsyncMoveAllStringsService(final AsyncMoveAllStringsService asyncMoveAllStringsService) {
		this.asyncMoveAllStringsService = asyncMoveAllStringsService;
	}

	protected void unbindAsyncMoveAllStringsService(final AsyncMoveAllStringsService service) {
		if (this.asyncMoveAllStringsService == service) {
			this.asyncMoveAllStringsService = null;
		}
	}
}
