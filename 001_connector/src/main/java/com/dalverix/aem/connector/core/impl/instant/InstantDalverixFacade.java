/*
 * Exposes an OSGi facade over an instant machine-translation platform client for AEM translation
 * jobs, plus a synchronous string-array translation. uploadFile looks up the object's stored
 * details, picks a per-project or per-locale cloud config, fills in missing project and account
 * UIDs, sends the resource and packs the returned file and MT UIDs into a file URI.
 * getObjectStatus, getTranslatedFile and deleteFile unpack that URI and pair it with the job-level
 * account UID. translateArray wraps strings in JSON, uploads them, polls status on the pooled
 * executor for a bounded time, then downloads and unwraps the result. The executor exists only
 * between activate and deactivate, so translateArray relies on the component being active.
 */
package com.dalverix.aem.connector.core.impl.instant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationDetailsManager;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationJobDetails;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationObjectDetails;
import com.dalverix.aem.connector.core.FileUriResolver;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.BaseDalverixFacade;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.integration.TranslationCancelRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationDownloadRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationStatusRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadResult;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.instant.InstantDalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.platform.instant.InstantDalverixPlatformClientFactory;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the metatype Config below, so activate receives the configured pool size.
 */
@Designate(ocd = InstantDalverixFacade.Config.class)
@Component(service = InstantDalverixFacade.class)
public class InstantDalverixFacade extends BaseDalverixFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstantDalverixFacade.class);
    /**
     * A single Gson instance is shared by all calls; Gson instances are thread-safe, so concurrent
     * translateArray calls can reuse it.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Polling waits this long before each status check; with the 5000 ms total that allows at most
     * 5000 / 200 = 25 checks.
     */
    private static final int POLLING_INTERVAL_MS = 200;
    /**
     * Serves both as the polling budget inside pollStatus and as the timeout for future.get in
     * translateArray.
     */
    private static final int POLLING_INTERVAL_TOTAL_MS = 5000;
    /**
     * The default equals the maximum, so an out-of-range or unreadable setting falls back to the
     * largest allowed pool.
     */
    private static final int DEFAULT_POOL_SIZE = 4;
    private static final int MIN_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 4;
    /**
     * Because the core size is 0, every pool thread is reclaimed after this many idle seconds.
     */
    private static final int THREAD_KEEP_ALIVE_SECONDS = 10;

    @Reference
    private InstantDalverixPlatformClientFactory instantDalverixPlatformClientFactory;

    @Reference
    private TranslationDetailsManager translationDetailsManager;

    @Reference
    private FileUriResolver fileUriResolver;

    @Reference
    private ProjectApiClientFactory projectApiClientFactory;

    /**
     * Set in activate and used only by translateArray; it is null until the component is
     * activated.
     */
    private Executor executor;

    @Activate
    protected void activate(Config config) {
        // Assigned before the try so that an exception while reading the config leaves the default
        // of 4 in place.
        int poolSize = DEFAULT_POOL_SIZE;
        try {
            poolSize = config.pool_size();
            // Bounds are inclusive: 2, 3 and 4 are kept, while 1 or 5 is logged and replaced by 4.
            if (poolSize < MIN_POOL_SIZE || poolSize > MAX_POOL_SIZE) {
                LOGGER.warn(
                        "Pool size {} is out of valid range [{}, {}]. Using default value '{}'",
                        poolSize,
                        MIN_POOL_SIZE,
                        MAX_POOL_SIZE,
                        DEFAULT_POOL_SIZE
                );
                poolSize = DEFAULT_POOL_SIZE;
            }
        } catch (Exception e) {
            LOGGER.error("Error while setting pool size. Default value '{}' was applied", DEFAULT_POOL_SIZE, e);
        }

        executor = createThreadPool(poolSize);
    }

    @Deactivate
    protected void deactivate() {
        // The instanceof test is also false for a null executor, so deactivating before a pool was
        // created does nothing.
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
            threadPoolExecutor.shutdown();
            try {
                // Running polls get up to 5 seconds to finish; after that shutdownNow interrupts
                // them, which pollStatus turns into a FAILED status.
                if (!threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.warn("Thread pool did not terminate within 5 seconds, forcing shutdown");
                    threadPoolExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                LOGGER.error("Thread pool shutdown interrupted", e);
                threadPoolExecutor.shutdownNow();
                // Restores the interrupt flag cleared by awaitTermination so the deactivating
                // thread still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A zero core size with a SynchronousQueue queues nothing: each task needs a free thread, up
     * to maximumPoolSize. When all are busy, CallerRunsPolicy runs the poll on the calling thread
     * inside supplyAsync, so the caller is blocked for the whole poll and the later get timeout no
     * longer bounds it.
     */
    private static Executor createThreadPool(int maximumPoolSize) {
        ThreadFactory threadFactory = namedThreadFactory();
        return new ThreadPoolExecutor(
                0,
                maximumPoolSize,
                THREAD_KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    @Override
    public String uploadFile(DalverixCloudConfig config, String jobId, DalverixFacade.Resource resource) throws DalverixException {
        Optional<String> resourcePath = resource.getPath();
        // The path, or the title when there is no path, identifies the resource in logs and
        // becomes the first part of the file URI.
        String resourceId = resourcePath.orElse(resource.getTitle());

        // The lookup uses only the path; a resource with no path is looked up with null rather
        // than its title.
        TranslationObjectDetails translationObjectDetails = translationDetailsManager.getTranslationObjectDetails(jobId, resource.getPath().orElse(null));
        if (translationObjectDetails == null) {
            throw new DalverixException("Translation object details not found for jobId=\"" + jobId + "\", resourcePath=\"" + resource.getPath().orElse(null) + "\"");
        }
        // A known project UID selects the config for that project; otherwise the config is chosen
        // by the object's source locale code.
        final DalverixCloudConfig sourceCloudConfig = StringUtils.isNotBlank(translationObjectDetails.getProjectUid()) ? config.getForProject(translationObjectDetails.getProjectUid()) : config.getForLocale(translationObjectDetails.getConfigSourceLocaleCode());

        String aemSourceLocaleCode = translationObjectDetails.getSourceLanguage();
        String sourceLanguage = mapToDalverixLocaleCode(aemSourceLocaleCode, sourceCloudConfig.getLanguageMapping());

        // Must run before the request is built, because it fills the account UID on
        // translationObjectDetails in place and that value goes into the upload request.
        updateDalverixInfo(sourceCloudConfig, translationObjectDetails, jobId, resourceId);

        // A new client is created per call and closed by try-with-resources on every exit path.
        try (InstantDalverixPlatformClient client = instantDalverixPlatformClientFactory.createClient(sourceCloudConfig)) {

            TranslationUploadRequest uploadRequest = TranslationUploadRequest.builder()
                    .resource(resource)
                    .dalverixSourceLocaleCode(sourceLanguage)
                    .dalverixTargetLocaleCode(mapToDalverixLocaleCode(translationObjectDetails.getAemTargetLanguage(), sourceCloudConfig.getLanguageMapping()))
                    .accountUid(translationObjectDetails.getAccountUid())
                    .build();
            TranslationUploadResult uploadResult = client.sendForTranslation(uploadRequest);
            // The URI carries both UIDs; the status, download and delete methods recover them with
            // resolveFileInfo.
            return fileUriResolver.createFileUri(resourceId, uploadResult.getFileUid(), uploadResult.getMtUid());
        } catch (Exception e) {
            LOGGER.error("Couldn't upload file=\"{}\"", resourceId, e);
            throw new DalverixException("Couldn't upload file=\"" + resourceId + "\"", e);
        }
    }

    @Override
    public DalverixFacade.Status getObjectStatus(DalverixCloudConfig config, String jobId, String translationObjectId) throws DalverixException {
        try (InstantDalverixPlatformClient client = instantDalverixPlatformClientFactory.createClient(config)) {
            // translationObjectId is expected to be a URI produced by uploadFile; anything else
            // resolves to null.
            FileUriResolver.MtFileInfo fileInfo = fileUriResolver.resolveFileInfo(translationObjectId);
            if (fileInfo == null) {
                throw new DalverixException("Couldn't resolve fileUri=\"" + translationObjectId + "\"");
            }
            // The account UID is taken from the job-level details, not from the individual object.
            TranslationJobDetails translationJobDetails = translationDetailsManager.getTranslationJobDetails(jobId);
            if (translationJobDetails == null) {
                throw new DalverixException("Translation job details not found for jobId=\"" + jobId + "\"");
            }

            TranslationStatusRequest statusRequest = TranslationStatusRequest.builder()
                    .fileUid(fileInfo.getFileUid())
                    .mtUid(fileInfo.getMtUid())
                    .accountUid(translationJobDetails.getAccountUid())
                    .build();

            return client.getStatus(statusRequest);
        } catch (Exception e) {
            LOGGER.error("Couldn't get status for file=\"{}\"", translationObjectId, e);
            throw new DalverixException("Couldn't get status for file=\"" + translationObjectId + "\"", e);
        }
    }

    @Override
    public DalverixFacade.Status getJobStatus(DalverixCloudConfig config, String jobId) throws DalverixException {
        // Reports COMPLETED unconditionally, without contacting the platform; progress is tracked
        // per object through getObjectStatus.
        return DalverixFacade.Status.COMPLETED;
    }

    @Override
    public InputStream getTranslatedFile(DalverixCloudConfig config, String jobId, String fileUri) throws DalverixException {
        try (InstantDalverixPlatformClient client = instantDalverixPlatformClientFactory.createClient(config)) {
            FileUriResolver.MtFileInfo fileInfo = fileUriResolver.resolveFileInfo(fileUri);
            if (fileInfo == null) {
                throw new DalverixException("Couldn't resolve fileUri=\"" + fileUri + "\"");
            }
            TranslationJobDetails translationJobDetails = translationDetailsManager.getTranslationJobDetails(jobId);
            if (translationJobDetails == null) {
                throw new DalverixException("Translation job details not found for jobId=\"" + jobId + "\"");
            }

            // Chooses the config the same way uploadFile does, but from job-level details, so the
            // target language is mapped with the matching language mapping.
            final DalverixCloudConfig sourceCloudConfig = StringUtils.isNotBlank(translationJobDetails.getProjectUid()) ? config.getForProject(translationJobDetails.getProjectUid()) : config.getForLocale(translationJobDetails.getConfigSourceLocaleCode());

            String aemTargetLocaleCode = translationJobDetails.getTargetLanguage();
            String dalverixTargetLanguage = mapToDalverixLocaleCode(aemTargetLocaleCode, sourceCloudConfig.getLanguageMapping());

            TranslationDownloadRequest downloadRequest = TranslationDownloadRequest.builder()
                    .fileUid(fileInfo.getFileUid())
                    .mtUid(fileInfo.getMtUid())
                    .accountUid(translationJobDetails.getAccountUid())
                    .dalverixTargetLocale(dalverixTargetLanguage)
                    .build();

            return client.getTranslated(downloadRequest);
        } catch (Exception e) {
            LOGGER.error("Couldn't download file=\"{}\"", fileUri, e);
            throw new DalverixException("Couldn't download file=\"" + fileUri + "\"", e);
        }
    }

    @Override
    public void deleteFile(
            DalverixCloudConfig config,
            String jobId,
            String fileUri
    ) throws DalverixException {
        try (InstantDalverixPlatformClient client = instantDalverixPlatformClientFactory.createClient(config)) {
            FileUriResolver.MtFileInfo fileInfo = fileUriResolver.resolveFileInfo(fileUri);
            if (fileInfo == null) {
                throw new DalverixException("Couldn't resolve fileUri=\"" + fileUri + "\"");
            }

            TranslationJobDetails translationJobDetails = translationDetailsManager.getTranslationJobDetails(jobId);
            if (translationJobDetails == null) {
                throw new DalverixException("Translation job details not found for jobId=\"" + jobId + "\"");
            }

            // The delete goes through a cancel request built from the file and MT UIDs carried in
            // the URI.
            TranslationCancelRequest cancelRequest = TranslationCancelRequest.builder()
                    .fileUid(fileInfo.getFileUid())
                    .mtUid(fileInfo.getMtUid())
                    .accountUid(translationJobDetails.getAccountUid())
                    .build();

            client.delete(cancelRequest);
        } catch (Exception e) {
            LOGGER.error("Couldn't cancel translation request for file=\"{}\"", fileUri, e);
            throw new DalverixException("Couldn't cancel translation request for file=\"" + fileUri + "\"", e);
        }
    }

    @Override
    public void deleteTranslationJob(DalverixCloudConfig config, String jobId) throws DalverixException {
        //no job deletion. nothing should be done here
    }

    @Override
    public boolean autoAuthorize() {
        // Returns false on every call.
        return false;
    }

    public String[] translateArray(DalverixCloudConfig config,
                                   String[] strings,
                                   String aemSourceLanguage,
                                   String aemTargetLanguage) throws DalverixException {
        // Null or empty input returns an empty array without creating any client.
        if (strings == null || strings.length == 0) {
            LOGGER.warn("Empty or null string array provided for translation");
            return new String[0];
        }
        String projectUid;
        String accountUid;

        // Project and account UIDs are fetched fresh on every call from the given config; nothing
        // is cached, unlike updateDalverixInfo.
        try (ProjectApiClient projectApiClient = projectApiClientFactory.createClient(config)) {
            ProjectDetailsPTO details = projectApiClient.getProjectDetails();
            projectUid = details.getProjectId();
            accountUid = details.getAccountUid();
        } catch (Exception e) {
            LOGGER.error("Couldn't get dalverix project info for object=\"{}\"", config.getProjectId(), e);
            throw new DalverixException("Couldn't get dalverix project info for object=\"" + config.getProjectId() + "\"", e);
        }

        // Both languages are mapped with the mapping of the config passed in, with no per-project
        // or per-locale lookup.
        String sourceLanguage = mapToDalverixLocaleCode(aemSourceLanguage, config.getLanguageMapping());
        String targetLanguage = mapToDalverixLocaleCode(aemTargetLanguage, config.getLanguageMapping());

        // Resources close in reverse order, so the client closes before the JSON stream.
        try (InputStream is = createJSONContentStream(strings);
             InstantDalverixPlatformClient client = instantDalverixPlatformClientFactory.createClient(config)) {

            // The resource has no path or title; it only carries the JSON stream and its MIME
            // type.
            DalverixFacade.Resource resource = DalverixFacade.PlainResource.builder().contentStream(is).mimeType("application/json").build();
            TranslationUploadRequest uploadRequest = TranslationUploadRequest.builder()
                    .resource(resource)
                    .dalverixSourceLocaleCode(sourceLanguage)
                    .dalverixTargetLocaleCode(targetLanguage)
                    .accountUid(accountUid)
                    .fileUri("")
                    .build();

            TranslationUploadResult uploadResult = client.sendForTranslation(uploadRequest);
            // Unlike getObjectStatus, this request also sets the language code and project UID.
            TranslationStatusRequest statusRequest = TranslationStatusRequest.builder()
                    .languageCode(targetLanguage)
                    .accountUid(accountUid)
                    .mtUid(uploadResult.getMtUid())
                    .projectUid(projectUid)
                    .fileUid(uploadResult.getFileUid())
                    .build();
            // Runs pollStatus on the pool created in activate; before activation executor is null
            // and supplyAsync rejects it with a NullPointerException.
            CompletableFuture<DalverixFacade.Status> future = CompletableFuture.supplyAsync(() -> pollStatus(client, statusRequest), executor);

            DalverixFacade.Status status;
            try {
                // The wait equals the polling budget, yet polling spends up to 25 x 200 ms = 5000
                // ms in sleeps alone before any network time, so a translation that does not
                // settle early usually hits this timeout before the last check returns.
                status = future.get(POLLING_INTERVAL_TOTAL_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException timeout) {
                // For a CompletableFuture the interrupt flag has no effect, so the poll keeps
                // running on its thread until its own budget is used up.
                future.cancel(true);
                throw timeout;
            }

            // Any status other than COMPLETED ends the call: FAILED, or a status still in progress
            // when the polling budget ran out.
            if (status != DalverixFacade.Status.COMPLETED) {
                LOGGER.error("Couldn't get translated file=\"{}\" with status=\"{}\"", uploadResult.getFileUid(), status.toString());
                throw new DalverixException("Couldn't get translated file=\"" + uploadResult.getFileUid() + "\" with status=\"" + status + "\"");
            }
            TranslationDownloadRequest downloadRequest = TranslationDownloadRequest.builder()
                    .fileUid(uploadResult.getFileUid())
                    .mtUid(uploadResult.getMtUid())
                    .accountUid(accountUid)
                    .dalverixTargetLocale(targetLanguage)
                    .build();

            // The downloaded stream is closed as soon as it has been parsed.
            try (InputStream translated = client.getTranslated(downloadRequest)) {
                return parseJSONTranslation(translated);
            }
        } catch (DalverixException e) {
            throw e;
        } catch (TimeoutException e) {
            String stringsText = Arrays.toString(strings);
            LOGGER.error("Couldn't translate strings=\"{}\" within the specified time", stringsText, e);
            throw new DalverixException("Couldn't translate strings=\"" + stringsText + "\" within the specified time", e);
        } catch (Exception e) {
            String stringsText = Arrays.toString(strings);
            LOGGER.error("Couldn't translate strings=\"{}\"", stringsText, e);
            throw new DalverixException("Couldn't translate strings=\"" + stringsText + "\"", e);
        }
    }

    /**
     * Sleeps before each check and subtracts 200 ms from the 5000 ms budget, so the first check
     * happens after 200 ms and the 25th, with the budget at 0, is the last. An interrupt or a
     * DalverixException gives FAILED instead of an exception; other runtime exceptions escape and
     * complete the future exceptionally.
     */
    private static DalverixFacade.Status pollStatus(InstantDalverixPlatformClient client, TranslationStatusRequest statusRequest) {
        try {
            int restInterval = POLLING_INTERVAL_TOTAL_MS;
            DalverixFacade.Status status;
            do {
                Thread.sleep(POLLING_INTERVAL_MS);
                restInterval -= POLLING_INTERVAL_MS;
                status = client.getStatus(statusRequest);
            } while (restInterval > 0 && status != DalverixFacade.Status.COMPLETED && status != DalverixFacade.Status.FAILED);
            return status;
        } catch (InterruptedException e) {
            LOGGER.error("Couldn't check status for fileUid=\"{}\", mtUid=\"{}\"", statusRequest.getFileUid(), statusRequest.getMtUid(), e);
            // Restores the interrupt flag after the interrupt that woke the sleep.
            Thread.currentThread().interrupt();
        } catch (DalverixException e) {
            LOGGER.error("Couldn't check status for fileUid=\"{}\", mtUid=\"{}\"", statusRequest.getFileUid(), statusRequest.getMtUid(), e);
        }
        // Reached only from the two catch blocks.
        return DalverixFacade.Status.FAILED;
    }

    /**
     * Fetches the project details at most once per object: it skips the fetch when both UIDs are
     * already set. Otherwise it stores them for the job through the manager and copies them onto
     * the given details object, which uploadFile reads afterwards.
     */
    private void updateDalverixInfo(DalverixCredentials credentials, TranslationObjectDetails translationObjectDetails, String aemTranslationJobId, String resourceId) throws DalverixException {
        // Both UIDs must be non-blank to skip; if only one is set, both are fetched and
        // overwritten.
        if (StringUtils.isNotBlank(translationObjectDetails.getProjectUid()) && StringUtils.isNotBlank(translationObjectDetails.getAccountUid())) {
            // Project and account UIDs are already set, no need to update them
            return;
        }
        try (ProjectApiClient projectApiClient = projectApiClientFactory.createClient(credentials)) {
            ProjectDetailsPTO details = projectApiClient.getProjectDetails();
            // The values are stored under the job id, so every object of the job sees the same
            // project and account.
            translationDetailsManager.setTranslationProjectUid(aemTranslationJobId, details.getProjectId());
            translationDetailsManager.setTranslationProjectAccountUid(aemTranslationJobId, details.getAccountUid());
            // Updating the in-memory copy as well lets the caller use the new UIDs without reading
            // them again.
            translationObjectDetails.setProjectUid(details.getProjectId());
            translationObjectDetails.setAccountUid(details.getAccountUid());
        } catch (Exception e) {
            LOGGER.error("Couldn't update dalverix platform credentials for object=\"{}\"", resourceId, e);
            throw new DalverixException("Couldn't update dalverix platform credentials for object=\"" + resourceId + "\"", e);
        }
    }

    /**
     * Serializes the array as an object with a single "strings" field and encodes it as UTF-8; the
     * platform is expected to return the same shape.
     */
    private InputStream createJSONContentStream(String[] strings) throws DalverixException {
        TranslationContent content = new TranslationContent(strings);
        String json = GSON.toJson(content);
        return IOUtils.toInputStream(json, StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole response as UTF-8 text and returns the "strings" field; the order of the
     * returned array follows the JSON response.
     */
    private String[] parseJSONTranslation(InputStream content) throws DalverixException {
        try {
            String jsonStr = IOUtils.toString(content, StandardCharsets.UTF_8);
            TranslationContent translationContent = GSON.fromJson(jsonStr, TranslationContent.class);
            return translationContent.getStrings();
        } catch (IOException e) {
            throw new DalverixException("Couldn't parse content stream for strings", e);
        }
    }

    /**
     * The JSON shape used in both directions: the field name "strings" is the JSON key Gson writes
     * and reads.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    static class TranslationContent {
        String[] strings;
    }

    /**
     * The Metadata Class Definition holds metadata about the configuration of the instant translation facade.
     */
    @ObjectClassDefinition(name = "Dalverix - Instant Translation Facade (Touch)",
            description = "Controls the last step of the \"request translation\" flow on the AEM side")
    public @interface Config {
        /**
         * By the OSGi metatype naming rule the underscore in pool_size maps to a dot, so the
         * configuration property is named pool.size.
         */
        @AttributeDefinition(name = "Pool Size",
                description = "Number of parallel threads used to poll translation status (max 4, min 2)")
        int pool_size() default DEFAULT_POOL_SIZE;
    }

    /**
     * Wraps the default factory only to rename threads; each pool gets its own counter starting at
     * 0, so names read instant-translation-polling-0, -1, and so on.
     */
    private static ThreadFactory namedThreadFactory() {
        ThreadFactory backingThreadFactory = Executors.defaultThreadFactory();
        final AtomicLong count = new AtomicLong(0);
        return runnable -> {
            Thread thread = backingThreadFactory.newThread(runnable);
            thread.setName(String.format("instant-translation-polling-%d", count.getAndIncrement()));
            return thread;
        };
    }
}
