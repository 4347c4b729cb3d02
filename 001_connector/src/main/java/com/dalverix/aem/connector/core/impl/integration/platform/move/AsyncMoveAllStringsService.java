package com.dalverix.aem.connector.core.impl.integration.platform.move;

import com.dalverix.aem.connector.core.DalverixConfig;

/**
 * Moves all strings of an uploaded file into a job, asynchronously with retry-with-backoff.
 * Works around Dalverix's File API returning zero hashes immediately after upload, caused by
 * indexing latency.
 */
public interface AsyncMoveAllStringsService {
    /**
     * Schedules a "move all strings" job for the given file. Returns immediately; the actual move
     * runs on a background thread after an initial delay, retrying on failure with backoff. Any
     * previously scheduled move for the same (projectUid, fileUri, jobUid, locale) is cancelled.
     */
    void scheduleMove(DalverixConfig config, String projectUid, String fileUri, String jobUid, String targetLocale);
}
