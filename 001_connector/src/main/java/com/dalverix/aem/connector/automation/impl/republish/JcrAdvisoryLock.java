package com.dalverix.aem.connector.automation.impl.republish;

import java.util.Optional;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Cooperative lock stored as a JCR node. It only excludes callers that use it, and its TTL keeps a
 * crashed holder from blocking forever.
 */
public interface JcrAdvisoryLock {

    /**
     * Try to acquire the advisory lock at {@code lockPath}.
     *
     * @param ttlMinutes the lock expires this many minutes after acquisition.
     * @param owner a token identifying the current holder; used to verify
     *              ownership after acquisition and on release.
     * @return handle if acquired, empty otherwise.
     */
    Optional<Handle> tryAcquire(ResourceResolver resolver, String lockPath, long ttlMinutes, String owner);

    /**
     * Release the lock if held by {@code handle.owner}. No-op if the lock node
     * has been taken over by another owner (defensive).
     */
    void release(ResourceResolver resolver, Handle handle);

    /**
     * Returned on acquisition and passed back to release, which checks the owner token against the
     * node.
     */
    final class Handle {
        private final String lockPath;
        private final String owner;

        public Handle(String lockPath, String owner) {
            this.lockPath = lockPath;
            this.owner = owner;
        }

        public String getLockPath() {
            return lockPath;
        }

        public String getOwner() {
            return owner;
        }
    }
}
