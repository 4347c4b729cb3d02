/*
 * Records translation metadata for auto-republish off the caller's thread. The three public entry
 * points check their inputs, wrap them in a task and hand it to one shared executor, which is
 * built on activation and drained on deactivation. A write task looks up the translation project
 * by job id, resolves the source path, builds a record and asks the store to create it. A
 * completion task finds that record by file URI and marks it completed. Each task opens and closes
 * its own service resolver and logs its exceptions instead of throwing them, and with up to four
 * threads nothing orders a completion task after the write task for the same URI.
 */
package com.dalverix.aem.connector.automation.impl.republish;

import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.core.FileUriResolver;
import com.dalverix.aem.connector.core.DalverixException;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes {@link MetadataRecord}s asynchronously on a bounded thread pool: IN_PROGRESS records on
 * {@link RepublishMetadataWriter#enqueue}, ERROR records on {@link RepublishMetadataWriter#enqueueError},
 * and marks records COMPLETED on {@link RepublishMetadataWriter#enqueueCompletion}.
 *
 * <p>Each task runs under a service resource resolver. When the queue is full, the caller's thread
 * runs the task.
 */
@Component(service = RepublishMetadataWriter.class, immediate = true)
public class AsyncRepublishMetadataWriter implements RepublishMetadataWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncRepublishMetadataWriter.class);

    // Thread pool parameters
    private static final int      CORE_POOL_SIZE        = 2;
    /**
     * A ThreadPoolExecutor adds threads beyond the core size only when the queue is full, so 2
     * threads run while up to 200 tasks wait; a third thread starts at the 203rd outstanding task,
     * and the caller runs tasks once 4 are running and 200 are queued.
     */
    private static final int      MAX_POOL_SIZE         = 4;
    private static final int      QUEUE_CAPACITY        = 200;
    /**
     * Applies only to threads above the core size, which end after 30 idle seconds.
     */
    private static final long     KEEP_ALIVE_SECONDS    = 30L;
    private static final long     SHUTDOWN_AWAIT_SECONDS = 10L;

    /**
     * Every reference is mandatory, so the component activates only once all four services are
     * present.
     */
    @Reference
    private MetadataStore metadataStore;

    @Reference
    private FileUriResolver fileUriResolver;

    @Reference
    private TranslationProjectManager translationProjectManager;

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    /**
     * Stays null until activate runs; the enqueue methods rely on it being set.
     */
    private ThreadPoolExecutor executor;

    @Activate
    protected void activate() {
        // After shutdown, CallerRunsPolicy discards rejected tasks without running them, so any
        // enqueue that arrives after deactivate is dropped with no log line.
        executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                new NamedThreadFactory("dalverix-auto-republish-writer"),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    @Deactivate
    protected void deactivate() {
        // Guards against deactivation of a component whose activation never built the executor.
        if (executor == null) {
            return;
        }
        // Stops new submissions while letting queued and running tasks finish.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(SHUTDOWN_AWAIT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("auto-republish writer: not all tasks drained within {}s; forcing shutdown",
                        SHUTDOWN_AWAIT_SECONDS);
                // Interrupts running tasks; the queued tasks it returns are ignored here, so their
                // records are never written.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Forces shutdown when the wait is interrupted, then restores the interrupt flag so
            // the calling framework thread still sees it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void enqueue(final String fileUri,
                        final String aemJobId,
                        final String fileType,
                        final String targetContentPath,
                        final String targetLanguage) {
        // Both values are required because the write task uses the job id to find the project and
        // the URI to identify the record.
        if (StringUtils.isBlank(fileUri) || StringUtils.isBlank(aemJobId)) {
            return;
        }
        try {
            // When the pool and queue are full, this call runs the task on the caller's thread,
            // and the task's own exception handling keeps failures from reaching the caller.
            executor.execute(new WriteTask(fileUri, aemJobId, fileType, targetContentPath, targetLanguage,
                    AutoRepublishStatus.IN_PROGRESS, null));
        } catch (Exception e) {
            LOGGER.warn("auto-republish writer: failed to enqueue task for fileUri={}", fileUri, e);
        }
    }

    @Override
    public void enqueueError(final String fileUri,
                             final String aemJobId,
                             final String fileType,
                             final String targetContentPath,
                             final String targetLanguage,
                             final String errorMessage) {
        if (StringUtils.isBlank(fileUri) || StringUtils.isBlank(aemJobId)) {
            return;
        }
        try {
            // Same lookup and build path as an IN_PROGRESS write, but the record carries ERROR and
            // the given message.
            executor.execute(new WriteTask(fileUri, aemJobId, fileType, targetContentPath, targetLanguage,
                    AutoRepublishStatus.ERROR, errorMessage));
        } catch (Exception e) {
            LOGGER.warn("auto-republish writer: failed to enqueue error task for fileUri={}", fileUri, e);
        }
    }

    @Override
    public void enqueueCompletion(final String fileUri) {
        // Only the URI is needed, because completion updates an existing record rather than
        // building a new one.
        if (StringUtils.isBlank(fileUri)) {
            return;
        }
        try {
            executor.execute(new CompletionTask(fileUri));
        } catch (Exception e) {
            LOGGER.warn("auto-republish writer: failed to enqueue completion task for fileUri={}", fileUri, e);
        }
    }

    /**
     * Holds an immutable copy of the enqueue arguments, so the task can run later on any pool
     * thread.
     */
    private final class WriteTask implements Runnable {
        private final String fileUri;
        private final String aemJobId;
        private final String fileType;
        private final String targetContentPath;
        private final String targetLanguage;
        private final AutoRepublishStatus status;
        private final String errorMessage;

        WriteTask(final String fileUri,
                  final String aemJobId,
                  final String fileType,
                  final String targetContentPath,
                  final String targetLanguage,
                  final AutoRepublishStatus status,
                  final String errorMessage) {
            this.fileUri = fileUri;
            this.aemJobId = aemJobId;
            this.fileType = fileType;
            this.targetContentPath = targetContentPath;
            this.targetLanguage = targetLanguage;
            this.status = status;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            // An empty authentication map asks for the bundle's default service user;
            // try-with-resources closes the resolver even when writing fails.
            try (ResourceResolver resolver = AsyncRepublishMetadataWriter.this.resourceResolverFactory
                    .getServiceResourceResolver(Collections.emptyMap())) {
                writeRecord(resolver);
            } catch (LoginException e) {
                LOGGER.warn("auto-republish writer: failed to obtain service resolver for fileUri={}", fileUri, e);
            } catch (Exception e) {
                LOGGER.warn("auto-republish writer: failed for fileUri={}", fileUri, e);
            }
        }

        /**
         * Writes nothing when the project cannot be found, but still writes when only the source
         * path is missing.
         */
        private void writeRecord(final ResourceResolver resolver) {
            TranslationProject project;
            try {
                project = translationProjectManager.getProjectByTranslationJobId(resolver, aemJobId);
            } catch (TranslationProjectException e) {
                LOGGER.warn("auto-republish writer: project not found for aemJobId={}; fileUri={}",
                        aemJobId, fileUri, e);
                return;
            }
            // A null result is handled apart from the exception because the manager can report a
            // missing project either way.
            if (project == null) {
                LOGGER.warn("auto-republish writer: null project for aemJobId={}; fileUri={}", aemJobId, fileUri);
                return;
            }

            String sourceContentPath;
            try {
                sourceContentPath = fileUriResolver.getPathByFileUri(resolver, fileUri, true);
            } catch (DalverixException e) {
                LOGGER.debug("auto-republish writer: source-path resolution failed for fileUri={}; using target as fallback",
                        fileUri, e);
                // Falls back to the target path, so the record is still created with equal source
                // and target paths.
                sourceContentPath = targetContentPath;
            }

            final Date lastSeen = project.getDalverixLastSeenPublishedAt();
            final Instant now = Instant.now();
            // Stays null when the project has no source language set.
            final String sourceLanguage =
                    project.getSourceLanguage() != null ? project.getSourceLanguage().getCode() : null;

            // The upload time is when the task runs, not when it was enqueued. Under a full queue
            // the two can differ. Blank custom fields default to "[]", a blank trigger source to
            // "USER", and a null user id to the empty string.
            final MetadataRecord record = MetadataRecord.builder()
                    .fileType(fileType)
                    .sourceLanguage(sourceLanguage)
                    .targetLanguage(targetLanguage)
                    .sourceContentPath(sourceContentPath)
                    .targetContentPath(targetContentPath)
                    .fileUri(fileUri)
                    .fileUploadedAt(now)
                    .translationStatus(status)
                    .errorMessage(errorMessage)
                    .aemProjectPath(project.getPath())
                    .dalverixProjectUid(project.getProjectUid())
                    .dalverixJobUid(project.getJobUid())
                    .loggedUser(StringUtils.defaultString(project.getUserId()))
                    .customFields(StringUtils.defaultIfBlank(project.getCustomFields(), "[]"))
                    .triggerSource(StringUtils.defaultIfBlank(project.getDalverixTriggerSource(), "USER"))
                    .lastSeenPublishedAt(lastSeen != null ? lastSeen.toInstant() : null)
                    .build();

            try {
                // A failed create is logged and not retried, so a later completion for this URI
                // finds nothing to mark.
                metadataStore.create(resolver, record);
            } catch (PersistenceException e) {
                LOGGER.warn("auto-republish writer: failed to write record for fileUri={}", fileUri, e);
            }
        }
    }

    /**
     * Marks the record for one file URI as COMPLETED. It does nothing when no record exists yet,
     * and nothing re-queues it.
     */
    private final class CompletionTask implements Runnable {
        private final String fileUri;

        CompletionTask(final String fileUri) {
            this.fileUri = fileUri;
        }

        @Override
        public void run() {
            try (ResourceResolver resolver = AsyncRepublishMetadataWriter.this.resourceResolverFactory
                    .getServiceResourceResolver(Collections.emptyMap())) {
                final Optional<MetadataRecord> hit = metadataStore.findByFileUri(resolver, fileUri);
                if (!hit.isPresent()) {
                    // Record may not yet be persisted by the async write task; log at debug and skip.
                    LOGGER.debug("auto-republish writer: no record for fileUri={} at completion; skipping "
                            + "(likely upload-async write hasn't landed)", fileUri);
                    return;
                }
                // Uses the found record's path and the time the task runs as the completion
                // timestamp.
                metadataStore.markCompleted(resolver, hit.get().getPath(), Instant.now());
            } catch (LoginException e) {
                LOGGER.warn("auto-republish writer: failed to obtain service resolver for completion fileUri={}",
                        fileUri, e);
            } catch (PersistenceException e) {
                LOGGER.warn("auto-republish writer: failed to mark COMPLETED for fileUri={}", fileUri, e);
            } catch (Exception e) {
                LOGGER.warn("auto-republish writer: completion task failed for fileUri={}", fileUri, e);
            }
        }
    }

    /**
     * Its daemon threads do not keep the JVM alive, and the numbered names make the writer's
     * threads easy to tell apart in thread dumps.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final String namePrefix;
        /**
         * Starts at 1, so threads are named dalverix-auto-republish-writer-1, -2 and so on.
         */
        private final AtomicLong counter = new AtomicLong(1);

        NamedThreadFactory(final String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(final Runnable r) {
            // getAndIncrement is atomic, so concurrent thread creation still yields unique names.
            final Thread t = new Thread(r, namePrefix + "-" + counter.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    }
}
