/*
 * On activation, opens a service session on the injected repository, deletes each listed legacy
 * path that exists, saving after each removal, then logs out; failures are logged, never rethrown.
 */
package com.dalverix.aem.connector.automation.impl.legacy;

import java.util.Map;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose:
 * Remove legacy stuff from installation
 */
@Component(immediate = true)
public class RemoveLagacyOnDeployScriptImpl implements RemoveLagacyOnDeployScript {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoveLagacyOnDeployScriptImpl.class);

    /**
     * Absolute repository paths to delete; each entry is checked and removed on its own.
     */
    public static final String LEGACY_NODES[] = {
            "/etc/workflow/models/dalverix"
    };
    /**
     * Set by the component runtime through the bind and unbind methods below.
     */
    @Reference
    private SlingRepository repository;

    @Activate
    protected void activate(final Map<String, Object> properties) {
        try {
            final Session session = this.repository.loginService(null, null);
            for (final String node : LEGACY_NODES) {
                try {
                    // Checking first makes later activations skip paths already gone.
                    if (session.itemExists(node)) {
                        session.removeItem(node);
                        // Saving per node keeps earlier removals even if a later path fails.
                        session.save();
                    }
                } catch (Exception ex) {
                    // Catching per node lets the loop go on to the remaining paths.
                    LOGGER.error("Error on removing '" + node + "'", ex);
                }
            }
            session.logout();
        } catch (final LoginException ex) {
            LOGGER.error("General error on removing legacy stuff at login for a session", ex);
        } catch (final RepositoryException ex) {
            LOGGER.error("General error on removing legacy stuff failed at call repository for a new session", ex);
        }
    }

    protected void bindRepository(final SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(final SlingRepository repository) {
        // Clears only when the unbound service is the held one, so a newer binding stays.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

}
