/*
 * Keeps one lock per project in the repository, as a child node named by the project uid under
 * CONTEXT_LOCK_NODE_PATH, holding an owner name and a timestamp. Each public method opens its own
 * service resolver, resolves the parent, gets or creates the project node, reads or writes the two
 * properties, and closes the resolver in finally. tryLock takes the lock once the timestamp is
 * missing or older than the expiration period. renewLock restamps it for the recorded owner after
 * the keep-alive period, and unlock removes both properties. Owner names compare
 * case-insensitively, and repository or login errors are logged and returned as false.
 */
package com.dalverix.aem.connector.context.impl.connection.config;

import com.dalverix.aem.connector.context.impl.ContextLockSettings;

import java.util.Calendar;
import java.util.Collections;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ContextLockService.class)
public class DalverixContextContextLockService implements ContextLockService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixContextContextLockService.class);

    /**
     * Parent of every per-project lock node; ResetContextLockServlet builds its delete path from
     * this constant as well.
     */
    public static final String CONTEXT_LOCK_NODE_PATH = "/var/dalverix-connector/contextLock";
    /**
     * Time the lock was last taken or renewed; its age against the expiration or keep-alive period
     * decides whether tryLock or renewLock may write.
     */
    private static final String FLAG_TIMESTAMP_PROP_NAME = "flagTimestamp";
    private static final String OWNER_PROP_NAME = "owner";

    /**
     * Set through bindResolverFactory; each operation takes a fresh service resolver from it and
     * closes that resolver itself.
     */
    @Reference
    private ResourceResolverFactory resolverFactory;

    @Override
    public boolean tryLock(ContextLockSettings captureSettings) {
        ResourceResolver resourceResolver = null;
        try {
            // With an empty authentication map the resolver runs as the service user mapped for
            // this bundle.
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());

            // resolve returns a non-existing resource rather than null for an absent path, so
            // adaptTo then gives null and getOrCreateLockNode returns null.
            Resource configResource = resourceResolver.resolve(CONTEXT_LOCK_NODE_PATH);
            Node node = configResource.adaptTo(Node.class);

            // Creates and saves the project node on first use, so a later failed save does not
            // lose the node itself.
            Node lockNode = getOrCreateLockNode(node, captureSettings.getProjectUid());
            if (lockNode == null) {
                return false;
            }
            // Only the timestamp is checked, not the owner, so even the current holder gets false
            // while its stamp is fresh; with a 30 s period a lock stamped at t is free only once
            // now is past t + 30 s.
            if (!isFlagTimestampExceeded(lockNode, captureSettings.getExpirationPeriodInSeconds())) {
                return false;
            }

            // The timestamp is saved with the owner in one save, so of two owners that both passed
            // the check, the later save conflicts and fails.
            lockNode.setProperty(FLAG_TIMESTAMP_PROP_NAME, Calendar.getInstance());
            // writeOwner saves the pending timestamp together with the owner, then re-reads the
            // owner after 100 ms and returns false if another name is there.
            if (!writeOwner(lockNode, captureSettings.getOwnerName())) {
                return false;
            }

            // A second read of the owner after writeOwner's own check, so a name written by
            // another caller in the meantime still makes this call return false.
            boolean isOwner = StringUtils.equalsIgnoreCase(lockNode.getProperty(OWNER_PROP_NAME).getString(), captureSettings.getOwnerName());
            if (isOwner) {
                LOGGER.info("\"{}\" is new context lock owner for projectUid=\"{}\".",
                        captureSettings.getOwnerName(), captureSettings.getProjectUid());
            }
            return isOwner;
        } catch (RepositoryException ex) {
            LOGGER.error("General repository error.", ex);
            return false;
        } catch (LoginException ex) {
            LOGGER.error("Couldn't login for a new resource resolver.", ex);
            return false;
        } finally {
            // Closes the resolver only while it is live; it stays null when login failed.
            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    @Override
    public boolean renewLock(ContextLockSettings captureSettings) {
        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());

            Resource configResource = resourceResolver.resolve(CONTEXT_LOCK_NODE_PATH);
            Node node = configResource.adaptTo(Node.class);

            Node lockNode = getOrCreateLockNode(node, captureSettings.getProjectUid());
            if (lockNode == null) {
                return false;
            }
            // Only the recorded owner may renew; a missing owner property means the lock was
            // released or never taken.
            if (!lockNode.hasProperty(OWNER_PROP_NAME) ||
                        !StringUtils.equalsIgnoreCase(lockNode.getProperty(OWNER_PROP_NAME).getString(), captureSettings.getOwnerName())) {
                LOGGER.warn("User \"{}\" wasn't able to keep context lock for projectUid=\"{}\".",
                        captureSettings.getOwnerName(), captureSettings.getProjectUid());
                return false;
            }
            // The timestamp is rewritten only after the keep-alive period has passed. With a 10 s
            // keep-alive, renewals 3 s apart save at most once every 10 s. A failed save, such as a
            // conflict with an owner that took the lock meanwhile, means the lock is lost.
            if (isFlagTimestampExceeded(lockNode, captureSettings.getKeepAlivePeriodInSeconds()) && !writeTimestamp(lockNode)) {
                return false;
            }

            // Reads the owner again after any write, so the result reflects the saved state rather
            // than the earlier check.
            return StringUtils.equalsIgnoreCase(lockNode.getProperty(OWNER_PROP_NAME).getString(), captureSettings.getOwnerName());
        } catch (RepositoryException ex) {
            LOGGER.error("General repository error.", ex);
            return false;
        } catch (LoginException ex) {
            LOGGER.error("Couldn't login for a new resource resolver.", ex);
            return false;
        } finally {
            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    @Override
    public boolean unlock(ContextLockSettings captureSettings) {
        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());

            Resource configResource = resourceResolver.resolve(CONTEXT_LOCK_NODE_PATH);
            Node node = configResource.adaptTo(Node.class);

            Node lockNode = getOrCreateLockNode(node, captureSettings.getProjectUid());
            // With no lock node there is nothing to release, and the call reports success.
            if (lockNode == null) {
                return true;
            }
            // A lock held by another owner is left untouched and still reported as success to this
            // caller.
            if (lockNode.hasProperty(OWNER_PROP_NAME) &&
                        !StringUtils.equalsIgnoreCase(lockNode.getProperty(OWNER_PROP_NAME).getString(), captureSettings.getOwnerName())) {
                return true;
            }

            // Reached when the caller is the owner or no owner is recorded; false comes back if
            // either property is already missing.
            return removeTimestamp(lockNode);
        } catch (RepositoryException ex) {
            LOGGER.error("General repository error.", ex);
            return false;
        } catch (LoginException ex) {
            LOGGER.error("Couldn't login for a new resource resolver.", ex);
            return false;
        } finally {
            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    /**
     * Returns the child named projectUid, adding an nt:unstructured node and saving at once if
     * absent; gives null when the parent node is null or the repository throws, and callers then
     * stop.
     */
    private Node getOrCreateLockNode(Node contextNode, String projectUid) {
        try {
            if (contextNode == null) {
                return null;
            }
            Node lockNode = JcrUtils.getOrAddNode(contextNode, projectUid, "nt:unstructured");
            lockNode.getSession().save();
            return lockNode;
        } catch (RepositoryException ex) {
            LOGGER.info("Couldn't get tryLock node.", ex);
            return null;
        }
    }

    /**
     * True when no timestamp exists or now is strictly later than stamp plus lifetime; with a 10 s
     * lifetime a stamp at t gives false at t + 10 s and true after it. A repository error gives
     * false, which tryLock treats as still held and renewLock as no write needed.
     */
    private boolean isFlagTimestampExceeded(Node lockNode, int flagLifetimeInSeconds) {
        try {
            if (!lockNode.hasProperty(FLAG_TIMESTAMP_PROP_NAME)) {
                return true;
            }

            Calendar timestamp = lockNode.getProperty(FLAG_TIMESTAMP_PROP_NAME).getDate();
            if  (timestamp == null) {
                return true;
            }
            timestamp.add(Calendar.SECOND, flagLifetimeInSeconds);

            return Calendar.getInstance().compareTo(timestamp) > 0;
        } catch (RepositoryException ex) {
            return false;
        }
    }

    /**
     * Stamps the current time and saves; any RepositoryException from the save, such as a
     * conflicting change, yields false.
     */
    private boolean writeTimestamp(Node lockNode) {
        try {
            Session session = lockNode.getSession();
            lockNode.setProperty(FLAG_TIMESTAMP_PROP_NAME, Calendar.getInstance());
            session.save();

            return true;
        } catch (RepositoryException ex) {
            return false;
        }
    }

    /**
     * Needs both the timestamp and the owner to be present; otherwise nothing is removed and the
     * result is false.
     */
    private boolean removeTimestamp(Node lockNode) {
        try {
            if (!lockNode.hasProperty(FLAG_TIMESTAMP_PROP_NAME) || !lockNode.hasProperty(OWNER_PROP_NAME)) {
                return false;
            }

            Session session = lockNode.getSession();
            lockNode.getProperty(FLAG_TIMESTAMP_PROP_NAME).remove();
            lockNode.getProperty(OWNER_PROP_NAME).remove();
            session.save();

            return true;
        } catch (RepositoryException ex) {
            return false;
        }
    }

    /**
     * The save also writes any change already pending on the session, which in tryLock is the new
     * timestamp.
     */
    private boolean writeOwner(Node node, String ownerName) {
        try {
            node.setProperty(OWNER_PROP_NAME, ownerName);
            node.getSession().save();

            // Re-read the owner after a short pause to see whether another writer overwrote it
            Thread.sleep(100);
            // The 100 ms pause gives a concurrent writer time to save its own name before this
            // re-read; an interrupt restores the flag and returns false.
            return StringUtils.equalsIgnoreCase(node.getProperty(OWNER_PROP_NAME).getString(), ownerName);
        } catch (RepositoryException ex) {
            return false;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    /**
     * Clears the field only if it still holds the factory being unbound, so a factory already
     * bound in its place is kept.
     */
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }
}
