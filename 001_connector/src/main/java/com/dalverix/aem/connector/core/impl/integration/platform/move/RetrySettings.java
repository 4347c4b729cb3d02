/*
 * Immutable holder for the retry timing shared by all move tasks. It does no validation of its
 * own; AsyncMoveAllStringsServiceImpl.activate bounds every value before constructing it.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.move;

final class RetrySettings {
    private final long initialDelaySeconds;
    private final int maxAttempts;
    /**
     * Already clamped to 1..10 by the caller, so each retry delay is at least as long as the one
     * before.
     */
    private final int backoffMultiplier;
    private final long maxDelaySeconds;

    RetrySettings(long initialDelaySeconds, int maxAttempts, int backoffMultiplier, long maxDelaySeconds) {
        this.initialDelaySeconds = initialDelaySeconds;
        this.maxAttempts = maxAttempts;
        this.backoffMultiplier = backoffMultiplier;
        this.maxDelaySeconds = maxDelaySeconds;
    }

    long getInitialDelaySeconds() {
        return initialDelaySeconds;
    }

    int getMaxAttempts() {
        return maxAttempts;
    }

    int getBackoffMultiplier() {
        return backoffMultiplier;
    }

    long getMaxDelaySeconds() {
        return maxDelaySeconds;
    }
}
