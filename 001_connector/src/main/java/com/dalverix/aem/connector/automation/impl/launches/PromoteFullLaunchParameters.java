/*
 * Fixed promotion parameters that ask for the whole launch to be promoted: scope FULL, with no
 * single resource, target or resource collection path. The class holds no state, so promoteFull
 * always returns one shared instance and the private constructor blocks any others.
 * AutomaticLaunchPromoter uses it for deep launches.
 */
package com.dalverix.aem.connector.automation.impl.launches;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchPromotionParameters;
import com.adobe.cq.launches.api.LaunchPromotionScope;

import org.apache.sling.api.resource.Resource;

final class PromoteFullLaunchParameters implements LaunchPromotionParameters {
    private static final PromoteFullLaunchParameters PROMOTE_FULL = new PromoteFullLaunchParameters();

    private PromoteFullLaunchParameters() {
    }

    static PromoteFullLaunchParameters promoteFull() {
        return PROMOTE_FULL;
    }

    @Override
    public Resource getResource() {
        return null;
    }

    @Override
    public LaunchPromotionScope getPromotionScope() {
        return LaunchPromotionScope.FULL;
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
