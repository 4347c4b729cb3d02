package com.dalverix.aem.connector.core.impl.integration.platform.move;

import com.dalverix.aem.connector.core.impl.integration.FileLockedException;
import com.dalverix.aem.connector.core.impl.integration.NotFoundException;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.InternalFileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A "move all strings" attempt chain for one file/job/locale against the Dalverix APIs. On
 * failure the task asks its callback to schedule another attempt with backoff, up to
 * {@code maxAttempts}.
 */
class MoveAllStringsTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoveAllStringsTask.class);

    private final TaskCallback callback;
    private final MoveKey key;
    private final FileApiClient fileApiClient;
    private final InternalFileApiClient internalFileApiClient;
    private final JobApiClient jobApiClient;
    private final RetrySettings settings;
    private final String projectUid;
    private final String fileUri;
    private final String jobUid;
    private final String targetLocaleCode;
    private final long startMillis;

    /**
     * Plain fields: at most one run of a task is queued at a time, and scheduling hands these
     * values to the next worker thread.
     */
    private int attempt;
    private long currentDelaySeconds;
    /**
     * Volatile because it is set on the scheduling thread and read on a worker.
     */
    private volatile boolean cancelled;
    // Guards cleanup() so the API clients are closed exactly once, no matter how many terminal
    // paths (commit, give-up, abandon-on-shutdown) race to release them.
    private final AtomicBoolean closed = new AtomicBoolean(false);

    MoveAllStringsTask(TaskCallback callback, MoveKey key, FileApiClient fileApiClient,
                       InternalFileApiClient internalFileApiClient, JobApiClient jobApiClient,
                       RetrySettings settings, String projectUid, String fileUri, String jobUid,
                       String targetLocaleCode, long startMillis) {
        this.callback = callback;
        this.key = key;
        this.fileApiClient = fileApiClient;
        this.internalFileApiClient = internalFileApiClient;
        this.jobApiClient = jobApiClient;
        this.settings = settings;
        this.projectUid = projectUid;
        this.fileUri = fileUri;
        this.jobUid = jobUid;
        this.targetLocaleCode = targetLocaleCode;
        this.startMillis = startMillis;
        // Seeds the backoff. With the defaults 5, 2, 120 and 5 attempts, runs happen at about 5,
        // 15, 35, 75 and 155 seconds.
        this.currentDelaySeconds = settings.getInitialDelaySeconds();
    }

    /** Marks this task as cancelled (e.g. superseded by a newer request for the same key). */
    void markCancelled() {
        this.cancelled = true;
    }

    MoveKey getKey() {
        return key;
    }

    @Override
    public void run() {
        // The flag covers supersession. The registry check also covers entries cleared by
        // deactivation.
        if (cancelled || !callback.isStillActive(key, this)) {
            // Superseded or shut down; release the API clients we no longer need.
            cleanup();
            return;
        }

        // Only runs that actually start are counted; skipped cancelled runs are not.
        attempt++;
        try {
            // Status check first: a FileLockedException here means the upload is still being
            // ingested, so the string listing below would not be reliable yet.
            fileApiClient.getFileStatus(projectUid, targetLocaleCode, fileUri);

            final List<String> hashes = internalFileApiClient.getFileStringHashcodes(projectUid, fileUri);
            // An empty list ends the chain without a retry.
            if (CollectionUtils.isEmpty(hashes)) {
                LOGGER.info("Move all strings: file fileUri=\"{}\" parsed with no movable strings; nothing to move into jobUid=\"{}\" locale=\"{}\"",
                    fileUri, jobUid, targetLocaleCode);
                finish();
                return;
            }

            jobApiClient.addOrMoveStringsToJob(jobUid, hashes, Collections.singletonList(targetLocaleCode), true);
            LOGGER.info("Move all strings: moved {} string(s) into jobUid=\"{}\" for locale=\"{}\" after {} attempt(s) ({}ms) fileUri=\"{}\"",
                hashes.size(), jobUid, targetLocaleCode, attempt, elapsedMillis(), fileUri);
            finish();
        } catch (final FileLockedException e) {
            // Still being ingested; retry on the next backoff.
            LOGGER.info("Move all strings: file fileUri=\"{}\" still being ingested by Dalverix (attempt {} of {}) jobUid=\"{}\" locale=\"{}\"",
                fileUri, attempt, settings.getMaxAttempts(), jobUid, targetLocaleCode);
            rescheduleOrGiveUp("file is still being ingested by Dalverix");
        } catch (final NotFoundException e) {
            // The file is gone; retrying can never succeed.
            LOGGER.error("Move all strings: file fileUri=\"{}\" no longer exists in projectUid=\"{}\"; aborting move into jobUid=\"{}\" locale=\"{}\"",
                fileUri, projectUid, jobUid, targetLocaleCode, e);
            finish();
        } catch (final Exception e) {
            LOGGER.warn("Move all strings: attempt {} of {} failed for fileUri=\"{}\" jobUid=\"{}\" locale=\"{}\"",
                attempt, settings.getMaxAttempts(), fileUri, jobUid, targetLocaleCode, e);
            rescheduleOrGiveUp("exception: " + e.getClass().getSimpleName());
        }
    }

    private void rescheduleOrGiveUp(String reason) {
        // The count includes the first attempt, so maxAttempts 1 never reschedules.
        if (attempt >= settings.getMaxAttempts()) {
            LOGGER.warn("Move all strings: giving up after {} attempt(s) ({}ms) for fileUri=\"{}\" jobUid=\"{}\" locale=\"{}\" reason={}",
                attempt, elapsedMillis(), fileUri, jobUid, targetLocaleCode, reason);
            finish();
            return;
        }
        currentDelaySeconds = computeNextDelay();
        callback.scheduleNext(this, currentDelaySeconds);
    }

    /**
     * Example with multiplier 2 and max 120: 40 becomes 80, and 80 becomes 160, which is capped to
     * 120.
     */
    private long computeNextDelay() {
        // Guard against a non-positive configured delay never growing under multiplication.
        long next = currentDelaySeconds * settings.getBackoffMultiplier();
        if (next < 1) {
            next = 1;
        }
        return Math.min(next, settings.getMaxDelaySeconds());
    }

    /**
     * Unregister before closing, so isStillActive is false before the clients go away.
     */
    private void finish() {
        callback.taskFinished(key, this);
        cleanup();
    }

    /**
     * Releases the API clients created for this task. Guarded so repeated calls are safe. Safe to
     * call before {@link #run()} is ever scheduled (see {@link AsyncMoveAllStringsServiceImpl}'s
     * scheduling-failure handling).
     */
    void cleanup() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Each close has its own try, so one failure does not leave the other clients open.
        try {
            fileApiClient.close();
        } catch (final Exception e) {
            LOGGER.warn("Move all strings: failed to close File API client for fileUri=\"{}\"", fileUri, e);
        }
        try {
            internalFileApiClient.close();
        } catch (final Exception e) {
            LOGGER.warn("Move all strings: failed to close Internal File API client for fileUri=\"{}\"", fileUri, e);
        }
        try {
            jobApiClient.close();
        } catch (final Exception e) {
            LOGGER.warn("Move all strings: failed to close Job API client for fileUri=\"{}\"", fileUri, e);
        }
    }

    private long elapsedMillis() {
        return System.currentTimeMillis() - startMillis;
    }

    int getAttempt() {
        return attempt;
    }

    long getCurrentDelaySeconds() {
        return currentDelaySeconds;
    }

    /**
     * Implemented by the service that owns the scheduler and the active registry.
     */
    interface TaskCallback {
        boolean isStillActive(MoveKey key, MoveAllStringsTask task);

        void scheduleNext(MoveAllStringsTask task, long delaySeconds);

        void taskFinished(MoveKey key, MoveAllStringsTask task);
    }
}
