/*
 * On activation, logs in a service session and removes each path in LEGACY_NODES that exists,
 * saving after each removal. If one path fails, the error is logged and the loop moves on to the
 * next path. Login and repository errors are logged and activation still completes. The component
 * is immediate, so this runs as soon as its repository reference is satisfied.
 */
package com.dalverix.aem.connector.automation.impl.launches;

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

@Component (immediate = true)
public class RemoveLagacyOnDeployScriptImpl implements RemoveLagacyOnDeployScript {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoveLagacyOnDeployScriptImpl.class);

    public static final String[] LEGACY_NODES = { "/etc/workflow/models/dalverix" };

    @Reference
    private SlingRepository repository;

    @Activate
    protected void activate(final Map<String, Object> properties) {
        try {
            // Null arguments request the default service user and the default workspace.
            Session session = repository.loginService(null, null);
            for ( String node : LEGACY_NODES ) {
                try {
                    if ( session.itemExists(node) ) {
                        session.removeItem(node);
                        // Saving per node keeps an earlier removal even if a later one fails.
                        session.save();
                    }
                } catch ( Exception ex) {
                    LOGGER.error("Error on removing '" + node + "'", ex);
                }
            }
            session.logout();
        } catch (LoginException ex) {
            LOGGER.error("General error on removing legacy stuff at login for a session", ex);
        } catch (RepositoryException ex) {
            LOGGER.error("General error on removing legacy stuff failed at call repository for a new session", ex);
        }
    }

    protected void bindRepository(final SlingRepository repository) {
        this.repository = repository;
    }
    protected void unbindRepository(final SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

}
