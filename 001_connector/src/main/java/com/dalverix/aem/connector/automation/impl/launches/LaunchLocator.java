/*
 * Maps a content path to the launch that contains it, or returns null. A path that is not
 * launch-based, or whose launch resource can't be found, gives null. Otherwise the launch manager
 * adapted from the caller's resolver looks up the launch by the path of its launch resource. The
 * service keeps no state and uses the resolver the caller owns.
 */
package com.dalverix.aem.connector.automation.impl.launches;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.cq.wcm.launches.utils.LaunchUtils;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

@Service (LaunchLocator.class)
@Component
public class LaunchLocator {
    Launch findContainingLaunch(final ResourceResolver resourceResolver, final String path) {
        Launch launch = null;
        // The path string is checked first, so ordinary content paths are never resolved.
        if (LaunchUtils.isLaunchBasedPath(path)) {
            final Resource resource = resourceResolver.resolve(path);
            final Resource launchResource = LaunchUtils.getLaunchResource(resource);
            if (launchResource != null) {
                final LaunchManager launchManager = resourceResolver.adaptTo(LaunchManager.class);
                launch = launchManager.getLaunch(launchResource.getPath());
            }
        }

        return launch;
    }
}
