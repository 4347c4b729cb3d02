/*
 * Handles GET at a fixed path and deletes the lock node of the project named by the projectUid
 * parameter, freeing that project's lock whatever its owner or timestamp. It works through the
 * resolver handed in by the base class. It answers 404 when the node is absent and turns a failed
 * delete or commit into a ServletException.
 */
package com.dalverix.aem.connector.context.impl.connection.config;

import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/services/dalverix/context/locker/reset")
public class ResetContextLockServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResetContextLockServlet.class);

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        // Declared outside the try so the catch block can log which uid failed.
        String projectUid = null;
        try {
            projectUid = getMandatoryParameter(request, "projectUid", "Mandatory projectUid parameter is missing");
            Resource lockResource = resourceResolver.getResource(DalverixContextContextLockService.CONTEXT_LOCK_NODE_PATH + "/" + projectUid);
            // The parent check rejects uids that reach below the lock folder; a projectUid of
            // "a/b" gives a path whose parent is the "a" node, not CONTEXT_LOCK_NODE_PATH.
            if (lockResource == null
                    || !DalverixContextContextLockService.CONTEXT_LOCK_NODE_PATH.equals(ResourceUtil.getParent(lockResource.getPath()))) {
                servletUtils.addErrorDetails(response, HttpServletResponse.SC_NOT_FOUND, "Lock node \"" + projectUid + "\" is missing.");
                return;
            }

            // delete only marks the resource for removal; commit persists it, and a failure in
            // either lands in the catch.
            resourceResolver.delete(lockResource);
            resourceResolver.commit();
        } catch (PersistenceException e) {
            LOGGER.error("Failed to remove lock node \"{}\":", projectUid, e);
            throw new ServletException(e);
        }
    }
}
