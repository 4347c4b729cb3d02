/*
 * OSGi service that ends a page's live-copy relationship. endLiveRelationship first excludes the
 * target from its live copy's sync when the target lies below the live copy root.
 * forceDetachLiveCopy then strips live-sync mixins, properties and config nodes from the target
 * and every descendant, and saves the session once. Blank or unresolvable target paths are logged
 * and ignored, and repository or WCM failures are rethrown as LiveCopyException.
 */
package com.dalverix.aem.connector.automation.impl.wcm.localization;

import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveCopy;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.dalverix.aem.connector.automation.impl.LiveCopyManager;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(LiveCopyManager.class)
@Component
public class LiveCopyManagerImpl implements LiveCopyManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LiveCopyManagerImpl.class);

    @Override
    public void endLiveRelationship(final ResourceResolver resolver, final String targetPath) throws LiveCopyException {
        if (StringUtils.isBlank(targetPath)) {
            LOGGER.error("Couldn't end live relation ship for blank target path");
            return;
        }
        final Resource target = resolver.getResource(targetPath);
        if (target == null) {
            LOGGER.error("Couldn't find target path=\"{}\"", targetPath);
            return;
        }

        // The relationship manager comes from adapting the resolver. If that yields null, the
        // exclusion step is skipped but the markers are still removed.
        LiveRelationshipManager liveRelationshipManager = resolver.adaptTo(LiveRelationshipManager.class);

        try {
            if (liveRelationshipManager != null) {
                final LiveCopy liveCopy = liveRelationshipManager.getLiveCopy(target);
                if (liveCopy != null) {
                    // For the live copy root itself, relativePath gives null, so no exclusion is
                    // added and only detaching happens.
                    final String relativePath = relativePath(liveCopy.getPath(), targetPath);
                    if (relativePath != null) {
                        liveCopy.addExclusion(relativePath);
                    }
                }
            }

            forceDetachLiveCopy(target);
        } catch (WCMException e) {
            throw new LiveCopyException("Couldn't end live copy relationship", e);
        }
    }

    /**
     * Does nothing when the resource does not adapt to a Node. All removals stay pending in the
     * session until the single save here, so a failure during detaching means the save is not
     * reached.
     */
    public void forceDetachLiveCopy(final Resource target)
        throws LiveCopyException {
        final Node node = target.adaptTo(Node.class);
        if (node != null) {
            try {
                detachLiveCopy(node);
                node.getSession().save();

                LOGGER.debug("Detached Resource at {} from LiveRelationship", target.getPath());
            } catch (RepositoryException e) {
                throw new LiveCopyException("Couldn't detach live copy", e);
            }
        }
    }

    /**
     * Depth-first: each node's cancellation markers, cq:LiveSyncAction child, live-sync mixin and
     * config, and rollout data are removed before the method recurses into its children.
     */
    private void detachLiveCopy(final Node targetNode)
        throws LiveCopyException {
        try {
            removeLiveRelationshipMarker(targetNode);

            if (targetNode.hasNode("cq:LiveSyncAction")) {
                final Node actions = targetNode.getNode("cq:LiveSyncAction");
                actions.remove();
            }

            removeLiveCopyMarker(targetNode);
            removeRolloutMarker(targetNode);

            // Child iteration starts after cq:LiveSyncAction and cq:LiveSyncConfig have been
            // removed, so those nodes are never visited.
            final NodeIterator ni = targetNode.getNodes();
            while (ni.hasNext()) {
                final Node child = ni.nextNode();
                detachLiveCopy(child);
            }
        } catch (RepositoryException e) {
            throw new LiveCopyException("Unable to remove Live Copy markers", e);
        }
    }

    private void removeRolloutMarker(final Node targetNode)
        throws RepositoryException {
        if (targetNode.hasProperty("cq:lastRolledout")) {
            targetNode.getProperty("cq:lastRolledout").remove();
        }

        if (targetNode.hasProperty("cq:lastRolledoutBy")) {
            targetNode.getProperty("cq:lastRolledoutBy").remove();
        }

        if (targetNode.isNodeType("cq:LiveRelationship")) {
            targetNode.removeMixin("cq:LiveRelationship");
        }
    }

    private void removeLiveCopyMarker(final Node targetNode)
        throws RepositoryException {
        if (targetNode.isNodeType("cq:LiveSync")) {
            targetNode.removeMixin("cq:LiveSync");
            LOGGER.debug("Removed mixin type from storage {}", targetNode.getPath());
        }

        if (targetNode.hasNode("cq:LiveSyncConfig")) {
            targetNode.getNode("cq:LiveSyncConfig").remove();
            LOGGER.debug("Removed config node {}", targetNode.getPath());
        }
    }

    private void removeLiveRelationshipMarker(final Node targetNode)
        throws RepositoryException {
        if (targetNode.isNodeType("cq:LiveSyncCancelled")) {
            targetNode.removeMixin("cq:LiveSyncCancelled");
        }

        if (targetNode.hasProperty("cq:isCancelledForChildren")) {
            targetNode.getProperty("cq:isCancelledForChildren").remove();
        }

        if (targetNode.isNodeType("cq:PropertyLiveSyncCancelled")) {
            targetNode.removeMixin("cq:PropertyLiveSyncCancelled");
            // The inheritance-cancelled property is removed only when the node carries the
            // cq:PropertyLiveSyncCancelled mixin.
            if (targetNode.hasProperty("cq:propertyInheritanceCancelled")) {
                targetNode.getProperty("cq:propertyInheritanceCancelled").remove();
            }
        }
    }

    /**
     * Strips parent and the separating slash; for example, parent "/content/lc" and child
     * "/content/lc/en/page" give "en/page". Returns null for empty or relative paths, for a child
     * that does not start with parent, and for paths that are equal ignoring case.
     */
    private static String relativePath(final String parent, final String child) {
        if (!StringUtils.isEmpty(parent) && !StringUtils.isEmpty(child) && parent.startsWith("/") && child.startsWith("/") && StringUtils.startsWith(child, parent)) {
            if (StringUtils.equalsIgnoreCase(parent, child)) {
                return null;
            } else {
                return child.substring(parent.length() + 1);
            }
        }
        return null;
    }

}
