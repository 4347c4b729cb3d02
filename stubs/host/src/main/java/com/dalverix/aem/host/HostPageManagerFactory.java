/**
 * Stand-in for AEM's PageManagerFactory: the page manager of AEM Mocks (adapted from the resolver), with resource copy
 * (copy(Resource, destination, beforeName, shallow, resolveConflict[, autoSave])), which AEM Mocks does not support.
 */
package com.dalverix.aem.host;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.PageManagerFactory;
import com.day.cq.wcm.api.WCMException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class HostPageManagerFactory implements PageManagerFactory {

    @Override
    public PageManager getPageManager(ResourceResolver resolver) {
        PageManager mock = resolver.adaptTo(PageManager.class);
        return (PageManager) Proxy.newProxyInstance(HostPageManagerFactory.class.getClassLoader(), new Class<?>[] {PageManager.class},
            (proxy, m, args) -> {
                if ("copy".equals(m.getName()) && args.length >= 5 && args[0] instanceof Resource) {
                    return copy(resolver, (Resource) args[0], (String) args[1], (String) args[2], (Boolean) args[3],
                        args.length == 6 && (Boolean) args[5]);
                }
                try {
                    return m.invoke(mock, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    /** Copies the resource (without its child pages and assets when shallow) to the destination path. */
    private static Resource copy(ResourceResolver resolver, Resource source, String destination, String beforeName, boolean shallow,
            boolean autoSave) throws WCMException {
        try {
            String parent = destination.substring(0, destination.lastIndexOf('/'));
            String name = destination.substring(destination.lastIndexOf('/') + 1);
            Resource existing = resolver.getResource(destination);
            if (existing != null) {
                resolver.delete(existing); // the copy replaces what stands in its place
            }
            // in the session (JcrUtil), as the source or the destination may hold unsaved changes
            Resource copy = resolver.getResource(JcrUtil.copy(source.adaptTo(Node.class), resolver.getResource(parent).adaptTo(Node.class), name)
                .getPath());
            if (shallow) {
                List<Resource> children = new ArrayList<>();
                copy.getChildren().forEach(children::add);
                for (Resource child : children) {
                    if (child.isResourceType("cq:Page") || child.isResourceType("dam:Asset")) {
                        resolver.delete(child);
                    }
                }
            }
            if (beforeName != null) {
                resolver.orderBefore(copy.getParent(), copy.getName(), beforeName);
            }
            if (autoSave) {
                resolver.commit();
            }
            return copy;
        } catch (PersistenceException | RepositoryException e) {
            throw new WCMException("Could not copy " + source.getPath() + " to " + destination, e);
        }
    }
}
