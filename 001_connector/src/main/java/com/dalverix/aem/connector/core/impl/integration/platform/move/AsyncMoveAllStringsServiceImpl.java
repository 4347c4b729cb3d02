/*
 * Schedules background "move all strings" chains on a daemon thread pool and tracks only the
 * newest task for each file/job/locale key. activate turns the configuration into one shared
 * RetrySettings and a scheduler. scheduleMove builds three API clients per request, registers the
 * task in the active map and schedules its first run. The task then calls back through
 * isStillActive, scheduleNext and taskFinished, so its map entry and clients are released on each
 * terminal path. activate must run before any request is accepted. deactivate stops the scheduler
 * and then closes whatever tasks remain.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.move;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.InternalFileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.InternalFileApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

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
 * immediate = true activates the component as soon as its references are satisfied, so the pool
 * exists before the first request.
 */
@Component(service = AsyncMoveAllStringsService.class, immediate = true)
@Designate(ocd = AsyncMoveAllStringsServiceImpl.Config.class)
public class AsyncMoveAllStringsServiceImpl implements AsyncMoveAllStringsService, MoveAllStringsTask.TaskCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncMoveAllStringsServiceImpl.class);

    /**
     * Bounds checked by clampPoolSize. An out-of-range value falls back to the default, not to the
     * nearest bound, so both 0 and 20 yield 4.
     */
    private static final int MIN_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 16;
    private static final int DEFAULT_POOL_SIZE = 4;
    /**
     * Bounds checked by clampMultiplier. As with the pool size, 0 or 11 become 2, not the nearest
     * bound.
     */
    private static final int MIN_BACKOFF_MULTIPLIER = 1;
    private static final int MAX_BACKOFF_MULTIPLIER = 10;
    private static final int DEFAULT_BACKOFF_MULTIPLIER = 2;

    @Reference
    private FileApiClientFactory fileApiClientFactory;
    @Reference
    private InternalFileApiClientFactory internalFileApiClientFactory;
    @Reference
    private JobApiClientFactory jobApiClientFactory;

    /**
     * Both fields are set in activate and read from caller and pool threads. setScheduler can
     * replace the executor.
     */
    private ScheduledExecutorService scheduler;
    private RetrySettings settings;

    // Deduplicates overlapping requests for the same file/job/locale: only the newest move call
    // wins. Older pending attempts still sitting in the scheduler will self-cancel.
    final ConcurrentMap<MoveKey, MoveAllStringsTask> active = new ConcurrentHashMap<>();

    @Activate
    protected void activate(Config config) {
        // A negative delay becomes 0, and a maxAttempts below 1 becomes 1, so each scheduled task
        // runs at least once.
        final long initialDelay = Math.max(0, config.move_all_strings_initial_delay_seconds());
        final int maxAttempts = Math.max(1, config.move_all_strings_max_attempts());
        final int multiplier = clampMultiplier(config.move_all_strings_backoff_multiplier());
        // The cap is never below the initial delay: an initial delay of 5 with a configured max of
        // 3 gives a max of 5. With the defaults (5, 5, 2, 120), the first attempt runs after 5s
        // and retries wait 10, 20, 40 and 80s. The fifth failure gives up.
        final long maxDelay = Math.max(initialDelay, config.move_all_strings_max_delay_seconds());
        // One settings object is shared by every task created until the next activation.
        settings = new RetrySettings(initialDelay, maxAttempts, multiplier, maxDelay);

        final int poolSize = clampPoolSize(config.move_all_strings_pool_size());
        scheduler = Executors.newScheduledThreadPool(poolSize, namedThreadFactory());

        LOGGER.info("AsyncMoveAllStringsService activated: initialDelay={}s, maxAttempts={}, backoffMultiplier={}, maxDelay={}s, poolSize={}",
            initialDelay, maxAttempts, multiplier, maxDelay, poolSize);
    }

    @Deactivate
    protected void deactivate() {
        if (scheduler == null) {
            return;
        }
        // After shutdown, scheduleMove and scheduleNext see isShutdown() and drop or abandon work.
        // awaitTermination then gives remaining work up to 10 seconds before shutdownNow
        // interrupts it.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warn("AsyncMoveAllStringsService scheduler did not terminate within 10 seconds; forcing shutdown");
                scheduler.shutdownNow();
            }
        } catch (final InterruptedException e) {
            LOGGER.warn("AsyncMoveAllStringsService scheduler shutdown was interrupted");
            scheduler.shutdownNow();
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // caller still sees it.
            Thread.currentThread().interrupt();
        }
        // Runs after the scheduler is stopped, so the remaining entries are closed once no new
        // runs can be submitted.
        closeAndClearActiveTasks();
    }

    /** Replaces the scheduler, shutting down the previous one immediately. */
    void setScheduler(ScheduledExecutorService scheduler) {
        // shutdownNow discards the old executor's pending delayed runs instead of moving them to
        // the new one. The active map is left as it is.
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }
        this.scheduler = scheduler;
    }

    /**
     * Closes the API clients of every task still pending, and forgets them. Pending tasks are
     * considered abandoned at this point — {@code deactivate()} has already shut the scheduler down,
     * so no further retry would ever fire for them. Closing them here keeps their clients from
     * leaking past the bundle stop.
     */
    private void closeAndClearActiveTasks() {
        // Iterator.remove drops each entry before cleanup runs. cleanup logs close failures rather
        // than throwing, so the loop always empties the map.
        for (final Iterator<MoveAllStringsTask> it = active.values().iterator(); it.hasNext(); ) {
            final MoveAllStringsTask task = it.next();
            it.remove();
            task.cleanup();
        }
    }

    @Override
    public void scheduleMove(DalverixConfig config, String projectUid, String fileUri, String jobUid,
                             String targetLocaleCode) {
        // A request that arrives before activate or after deactivate is dropped with a warning.
        // Nothing has been created yet, so nothing needs closing.
        if ((scheduler == null) || scheduler.isShutdown()) {
            LOGGER.warn("AsyncMoveAllStringsService is not active; dropping move request for fileUri=\"{}\" jobUid=\"{}\"",
                fileUri, jobUid);
            return;
        }

        // Declared outside the try so the catch can close whichever clients were built before the
        // failure. For example, the file and internal clients are closed when the job client
        // factory throws.
        FileApiClient fileApiClient = null;
        InternalFileApiClient internalFileApiClient = null;
        JobApiClient jobApiClient = null;
        try {
            fileApiClient = fileApiClientFactory.createClient(config);
            internalFileApiClient = internalFileApiClientFactory.createClient(config);
            jobApiClient = jobApiClientFactory.createClient(config);
        } catch (final Exception e) {
            LOGGER.error("Failed to build Dalverix clients for async \"Move all strings\" of fileUri=\"{}\" jobUid=\"{}\" locale=\"{}\". The move step is skipped; the file upload itself was unaffected.",
                fileUri, jobUid, targetLocaleCode, e);
            closeQuietly(fileApiClient);
            closeQuietly(internalFileApiClient);
            closeQuietly(jobApiClient);
            return;
        }

        // The key holds all four identifiers, so the same file moved into two jobs or two locales
        // keeps two independent chains.
        final MoveKey key = new MoveKey(projectUid, fileUri, jobUid, targetLocaleCode);
        final MoveAllStringsTask task = new MoveAllStringsTask(this, key, fileApiClient, internalFileApiClient,
            jobApiClient, settings, projectUid, fileUri, jobUid, targetLocaleCode, System.currentTimeMillis());

        // put swaps in the new task atomically. The prior task is only flagged here; its next run
        // sees the flag, or finds itself gone from the map, and closes its own clients.
        final MoveAllStringsTask prior = active.put(key, task);
        if (prior != null) {
            LOGGER.info("AsyncMoveAllStringsService: cancelling prior pending move chain for {}", key);
            prior.markCancelled();
        }

        try {
            // A delay of 0 runs the first attempt as soon as a pool thread is free.
            scheduler.schedule(task, settings.getInitialDelaySeconds(), TimeUnit.SECONDS);
        } catch (final Exception e) {
            LOGGER.error("Failed to schedule async \"Move all strings\" for fileUri=\"{}\" jobUid=\"{}\" locale=\"{}\"; cleaning up clients.",
                fileUri, jobUid, targetLocaleCode, e);
            // The two-argument remove deletes the entry only if it still maps to this task, so a
            // newer task that replaced it meanwhile is kept.
            active.remove(key, task);
            // The prior task was already marked cancelled, so release its clients as well.
            if (prior != null) {
                prior.cleanup();
            }
            closeQuietly(fileApiClient);
            closeQuietly(internalFileApiClient);
            closeQuietly(jobApiClient);
        }
    }

    @Override
    public boolean isStillActive(MoveKey key, MoveAllStringsTask task) {
        // Compares by identity. Equal keys share one map slot, and a superseded task finds a
        // different instance there.
        return active.get(key) == task;
    }

    @Override
    public void scheduleNext(MoveAllStringsTask task, long delaySeconds) {
        if ((scheduler == null) || scheduler.isShutdown()) {
            LOGGER.warn("AsyncMoveAllStringsService scheduler is not running; abandoning move task and closing clients for {}", task.getKey());
            abandon(task);
            return;
        }
        try {
            scheduler.schedule(task, delaySeconds, TimeUnit.SECONDS);
        } catch (final Exception e) {
            LOGGER.error("Failed to reschedule async \"Move all strings\" task for {}; abandoning and closing clients.", task.getKey(), e);
            abandon(task);
        }
    }

    @Override
    public void taskFinished(MoveKey key, MoveAllStringsTask task) {
        // Conditional remove, so a superseded task that finishes cannot evict the newer task
        // registered under the same key.
        active.remove(key, task);
    }

    /** Drops a task that will never run again, closing its API clients so they don't leak. */
    private void abandon(MoveAllStringsTask task) {
        // Same conditional remove as taskFinished. The task's closed flag makes a second cleanup
        // harmless.
        active.remove(task.getKey(), task);
        task.cleanup();
    }

    private static int clampPoolSize(int requested) {
        if ((requested < MIN_POOL_SIZE) || (requested > MAX_POOL_SIZE)) {
            LOGGER.warn("AsyncMoveAllStringsService pool size {} is out of range [{}, {}]; using default {}",
                requested, MIN_POOL_SIZE, MAX_POOL_SIZE, DEFAULT_POOL_SIZE);
            return DEFAULT_POOL_SIZE;
        }
        return requested;
    }

    private static int clampMultiplier(int requested) {
        if ((requested < MIN_BACKOFF_MULTIPLIER) || (requested > MAX_BACKOFF_MULTIPLIER)) {
            LOGGER.warn("AsyncMoveAllStringsService backoff multiplier {} is out of range [{}, {}]; using default {}",
                requested, MIN_BACKOFF_MULTIPLIER, MAX_BACKOFF_MULTIPLIER, DEFAULT_BACKOFF_MULTIPLIER);
            return DEFAULT_BACKOFF_MULTIPLIER;
        }
        return requested;
    }

    /**
     * Accepts null so error paths can pass clients that were never built. Close failures are
     * logged and not rethrown, so the remaining clients still get closed.
     */
    private static void closeQuietly(AutoCloseable client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (final Exception e) {
            LOGGER.warn("Failed to close Dalverix API client during cleanup", e);
        }
    }

    /**
     * Names threads dalverix-move-all-strings-0, -1 and so on from a counter owned by this
     * factory. Marks them daemon so pool threads do not keep the JVM alive.
     */
    private static ThreadFactory namedThreadFactory() {
        final ThreadFactory backing = Executors.defaultThreadFactory();
        final AtomicLong count = new AtomicLong(0);
        return runnable -> {
            final Thread thread = backing.newThread(runnable);
            thread.setName(String.format("dalverix-move-all-strings-%d", count.getAndIncrement()));
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Each underscore in a method name becomes a dot in the property name, for example
     * move.all.strings.pool.size. activate re-checks every value rather than relying on the
     * min/max hints.
     */
    @ObjectClassDefinition(
        name = "Dalverix - Async Move All Strings Service",
        description = "Asynchronous retry-with-backoff for the \"Move all strings\" feature; works around Dalverix File API indexing latency that returns zero hashes immediately after upload."
    )
    public @interface Config {
        @AttributeDefinition(
            name = "Initial delay (seconds)",
            description = "Wait time before the first attempt to fetch string hashes for an uploaded file."
        )
        int move_all_strings_initial_delay_seconds() default 5;

        /**
         * A value of 1 means no retry: the first failure goes straight to the give-up branch.
         */
        @AttributeDefinition(
            name = "Max attempts",
            description = "Total attempts (including the first) before giving up on a single file/job/locale combination."
        )
        int move_all_strings_max_attempts() default 5;

        @AttributeDefinition(
            name = "Backoff multiplier",
            description = "Each retry waits this multiple of the previous delay (capped by the max delay setting). Allowed range: 1..10.",
            min = "1", max = "10"
        )
        int move_all_strings_backoff_multiplier() default DEFAULT_BACKOFF_MULTIPLIER;

        /**
         * Raised to the initial delay in activate when it is set lower.
         */
        @AttributeDefinition(
            name = "Max delay (seconds)",
            description = "Cap on a single backoff interval to prevent very long waits late in the chain."
        )
        int move_all_strings_max_delay_seconds() default 120;

        /**
         * Values outside 1..16 fall back to 4 in clampPoolSize.
         */
        @AttributeDefinition(
            name = "Pool size",
            description = "Worker threads used to schedule and execute attempts."
        )
        int move_all_strings_pool_size() default DEFAULT_POOL_SIZE;
    }
}
