/*
 * Keeps an advisory lock as a repository node that stores an owner token and a UTC expiry.
 * tryAcquire either creates the node or takes it over once it has expired or has a blank owner,
 * commits, then reads the node again to confirm the stored owner is still ours. release deletes
 * the node only while the handle's owner still matches. Write conflicts surface as
 * PersistenceException, which is reverted and reported as an empty result. Any other pending
 * changes on the same resolver are committed or reverted together with the lock write.
 */
package com.dalverix.aem.connector.automation.impl.republish;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = JcrAdvisoryLock.class, immediate = true)
public class JcrAdvisoryLockImpl implements JcrAdvisoryLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(JcrAdvisoryLockImpl.class);

    private static final String PROP_OWNER = "owner";
    private static final String PROP_EXPIRES_AT = "expiresAt";

    @Override
    public Optional<Handle> tryAcquire(ResourceResolver resolver, String lockPath, long ttlMinutes, String owner) {
        // Two attempts allow one retry when the node vanishes between our commit and the
        // verification read.
        return doTryAcquire(resolver, lockPath, ttlMinutes, owner, 2);
    }

    private Optional<Handle> doTryAcquire(ResourceResolver resolver, String lockPath, long ttlMinutes,
                                          String owner, int attemptsLeft) {
        if (attemptsLeft <= 0) {
            return Optional.empty();
        }
        Resource lock = resolver.getResource(lockPath);
        // The expiry is recomputed on each attempt, so a ttlMinutes of 5 gives now plus 300
        // seconds. A zero or negative TTL yields a lock that the next caller already sees as
        // expired.
        Instant newExpiry = Instant.now().plusSeconds(ttlMinutes * 60L);

        try {
            if (lock == null) {
                createLockNode(resolver, lockPath, owner, newExpiry);
                resolver.commit();
            } else {
                ModifiableValueMap mvm = lock.adaptTo(ModifiableValueMap.class);
                if (mvm == null) {
                    LOGGER.warn("lock node at {} is not modifiable; cannot acquire", lockPath);
                    return Optional.empty();
                }
                Calendar expCal = mvm.get(PROP_EXPIRES_AT, Calendar.class);
                String currentOwner = mvm.get(PROP_OWNER, String.class);
                // A missing expiresAt counts as not expired, so an owned node without an expiry
                // blocks every acquirer until it is released. A node expiring at 10:00 and checked
                // at 10:01 is expired and may be overwritten.
                boolean expired = expCal != null && expCal.toInstant().isBefore(Instant.now());
                // A blank owner lets anyone take the lock, whatever its expiry.
                if (!expired && !StringUtils.isBlank(currentOwner)) {
                    return Optional.empty(); // still held
                }
                mvm.put(PROP_OWNER, owner);
                mvm.put(PROP_EXPIRES_AT, toCalendar(newExpiry));
                resolver.commit();
            }
        } catch (PersistenceException e) {
            // This covers a concurrent create of the same node, a failed commit and a missing
            // parent. Reverting drops our uncommitted changes, so the resolver holds no
            // half-written lock.
            LOGGER.info("lock contention at {}: {}", lockPath, e.getMessage());
            resolver.revert();
            return Optional.empty();
        }

        // Re-fetch to verify we won the race; another instance writing immediately after our
        // commit would have overwritten owner.
        Resource verify = resolver.getResource(lockPath);
        // The node was deleted after our commit, for example by the holder's release, so the
        // acquisition is retried with one fewer attempt.
        if (verify == null) {
            LOGGER.debug("lock at {} disappeared after write; retrying (attempts left: {})", lockPath, attemptsLeft - 1);
            return doTryAcquire(resolver, lockPath, ttlMinutes, owner, attemptsLeft - 1);
        }
        String actualOwner = verify.getValueMap().get(PROP_OWNER, String.class);
        // A different owner here means a concurrent writer committed after us, so we do not hold
        // the lock.
        if (!owner.equals(actualOwner)) {
            LOGGER.info("lock at {} lost to {} despite write", lockPath, actualOwner);
            return Optional.empty();
        }

        LOGGER.info("lock at {} acquired by {}", lockPath, owner);
        return Optional.of(new Handle(lockPath, owner));
    }

    @Override
    public void release(ResourceResolver resolver, Handle handle) {
        // Release is silent when there is no handle, no node, or no modifiable view of the node.
        if (handle == null) {
            return;
        }
        Resource lock = resolver.getResource(handle.getLockPath());
        if (lock == null) {
            return;
        }
        ModifiableValueMap mvm = lock.adaptTo(ModifiableValueMap.class);
        if (mvm == null) {
            return;
        }
        String currentOwner = mvm.get(PROP_OWNER, String.class);
        if (!handle.getOwner().equals(currentOwner)) {
            // Someone else took over; do not delete their lock.
            return;
        }
        try {
            // If the delete fails, the node stays in place until its expiry passes.
            resolver.delete(lock);
            resolver.commit();
        } catch (PersistenceException e) {
            LOGGER.warn("failed to release lock at {}", handle.getLockPath(), e);
            resolver.revert();
        }
    }

    private void createLockNode(ResourceResolver resolver, String lockPath, String owner, Instant expiry) throws PersistenceException {
        // lockPath must contain a slash. For LOCK_PATH this gives the parent ROOT_PATH and the
        // name ".lock".
        String parentPath = lockPath.substring(0, lockPath.lastIndexOf('/'));
        String name = lockPath.substring(lockPath.lastIndexOf('/') + 1);

        Resource parent = resolver.getResource(parentPath);
        // Throwing PersistenceException sends a missing parent down the contention path, so
        // tryAcquire returns empty instead of failing.
        if (parent == null) {
            // Caller is responsible for ensuring the parent path exists.
            throw new PersistenceException("Parent " + parentPath + " missing while creating lock");
        }
        Map<String, Object> props = new HashMap<>();
        props.put("jcr:primaryType", "nt:unstructured");
        props.put(PROP_OWNER, owner);
        props.put(PROP_EXPIRES_AT, toCalendar(expiry));
        resolver.create(parent, name, props);
    }

    private static Calendar toCalendar(Instant instant) {
        // The zone does not affect the expiry test, because the read side compares via toInstant.
        return GregorianCalendar.from(instant.atZone(ZoneOffset.UTC));
    }
}
