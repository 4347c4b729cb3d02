package com.dalverix.aem.connector.context.impl;

/**
 * Context lock settings
 */
public interface ContextLockSettings {
    /**
     * Expiration period in seconds, seconds
     */
    int getExpirationPeriodInSeconds();
    /**
     * Keep alive message period in seconds
     */
    int getKeepAlivePeriodInSeconds();
    /**
     * Context owner name
     */
    String getOwnerName();
    /**
     * Project the lock is for; set to the Dalverix project id.
     */
    String getProjectUid();
}
