/*
 * Promotion parameters with RESOURCE scope that name exactly the one resource given to
 * promoteOnly; the target and collection path are null. Each instance wraps its own resource, so
 * promoteOnly builds a new one on every call and the constructor stays private.
 * AutomaticLaunchPromoter uses it to promote only the root resource of a launch that is not deep.
 */
package com.dalverix.aem.connector.automation.impl.launches;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchPromotionParameters;
import com.adobe.cq.launches.api.LaunchPromotionScope;

import org.apache.sling.api.resource.Resource;

class SingleResourcePromotionParameters implements LaunchPromotionParameters {
    private final Resource resourceToPromote;

    private SingleResourcePromotionParameters(final Resource resourceToPromote) {
        this.resourceToPromote = resourceToPromote;
    }

    static SingleResourcePromotionParameters promoteOnly(final Resource resourceToPromote) {
        return new SingleResourcePromotionParameters(resourceToPromote);
    }

    @Override
    public Resource getResource() {
        return resourceToPromote;
    }

    @Override
    public LaunchPromotionScope getPromotionScope() {
        return LaunchPromotionScope.RESOURCE;
    }

    @Override
    public Launch getTarget() {
        return null;
    }

    @Override
    public String getResourceCollectionPath() {
        return null;
    }
}
