/**
 * Stand-in for AEM's launches (LaunchManagerFactory, LaunchManager, Launch): a launch is a page under /content/launches
 * whose jcr:content names sourceRootResource, jcr:title and isDeep; it holds a copy of the source at
 * <launch path><source path>. Promotion copies the launch's page content over the source's.
 */
package com.dalverix.aem.host;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchException;
import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.cq.launches.api.LaunchManagerFactory;
import com.adobe.cq.launches.api.LaunchPromotionParameters;
import com.adobe.cq.launches.api.LaunchResourceStatus;
import java.util.Calendar;
import java.util.Collections;
import javax.jcr.RangeIterator;
import org.apache.jackrabbit.commons.iterator.RangeIteratorAdapter;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class HostLaunches {

    private final ResourceResolver resolver;

    public HostLaunches(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    public static LaunchManagerFactory factory() {
        return HostLaunches::manager;
    }

    public static LaunchManager manager(ResourceResolver resolver) {
        return StandIn.of(LaunchManager.class, new HostLaunches(resolver));
    }

    public Launch getLaunch(String path) {
        Resource launch = resolver.getResource(path);
        Resource content = launch == null ? null : launch.getChild("jcr:content");
        String source = content == null ? null : content.getValueMap().get("sourceRootResource", String.class);
        if (source == null) {
            return null;
        }
        return StandIn.of(Launch.class, new Object() {
            public Resource getResource() {
                return launch;
            }

            public String getTitle() {
                return content.getValueMap().get("jcr:title", launch.getName());
            }

            public boolean isDeep() {
                return content.getValueMap().get("isDeep", false);
            }

            public Resource getSourceRootResource() {
                return resolver.getResource(source);
            }

            public Resource getRootResource() {
                return resolver.getResource(launch.getPath() + source);
            }
        });
    }

    public void promoteLaunch(Launch launch, LaunchPromotionParameters parameters) throws LaunchException {
        try {
            // The promotion parameters are ignored, and the depth comes from the launch itself.
            // AEM's promoteLaunch takes the scope and depth from those parameters.
            promote(launch.getRootResource(), launch.getSourceRootResource(), launch.isDeep());
            resolver.commit();
        } catch (PersistenceException e) {
            throw new LaunchException("Promotion failed", e);
        }
    }

    private void promote(Resource copy, Resource source, boolean deep) throws PersistenceException {
        Resource content = copy.getChild("jcr:content");
        if (content != null) {
            Resource old = source.getChild("jcr:content");
            if (old != null) {
                resolver.delete(old);
            }
            resolver.copy(content.getPath(), source.getPath());
        }
        if (deep) {
            for (Resource child : copy.getChildren()) {
                Resource target = source.getChild(child.getName());
                if (!"jcr:content".equals(child.getName()) && target != null) {
                    promote(child, target, true);
                }
            }
        }
    }

    public void deleteLaunch(Launch launch) throws LaunchException {
        try {
            resolver.delete(launch.getResource());
            resolver.commit();
        } catch (PersistenceException e) {
            throw new LaunchException("Delete failed", e);
        }
    }

    /** One status for the given launch resource: MODIFIED when its page content is newer than the source's. */
    public RangeIterator getResourcesStatus(Launch launch, Resource resource, boolean deep) {
        // The deep flag is ignored, so descendants never get statuses. AEM also reports them when
        // deep is set.
        String sourcePath = resource.getPath().substring(launch.getRootResource().getPath().length() - launch.getSourceRootResource().getPath().length());
        Resource source = resolver.getResource(sourcePath);
        Calendar launchModified = modified(resource);
        Calendar sourceModified = source == null ? null : modified(source);
        LaunchResourceStatus.LaunchStatusType type = source == null ? LaunchResourceStatus.LaunchStatusType.CREATED
            : launchModified != null && (sourceModified == null || launchModified.after(sourceModified))
                ? LaunchResourceStatus.LaunchStatusType.MODIFIED : LaunchResourceStatus.LaunchStatusType.UNCHANGED;
        LaunchResourceStatus status = new LaunchResourceStatus(type, resource.getPath(), null, launchModified, sourceModified, null, null);
        return new RangeIteratorAdapter(Collections.singletonList(status));
    }

    private static Calendar modified(Resource page) {
        Resource content = page.getChild("jcr:content");
        return content == null ? null : content.getValueMap().get("cq:lastModified", Calendar.class);
    }
}
