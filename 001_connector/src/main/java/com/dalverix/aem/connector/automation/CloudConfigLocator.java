package com.dalverix.aem.connector.automation;

import com.day.cq.wcm.api.Page;

import org.apache.sling.api.resource.Resource;

public interface CloudConfigLocator {
    <T> T getCloudConfigAppliedOnResource(Resource resource, Class<T> cloudConfigClass);

    /**
     * Finds base AEM root for passed path
     *
     * @return The closest Cloud Configuration responsible for this path
     */
    <T> T getCloudConfig(String path, Class<T> cloudConfigClass);

    boolean isCloudConfigOverridden(Resource resource);

    /**
     * Finds cloud configuration of specified class applied on specified page
     * @return cloud config or null if not found
     */
    default <T> T getCloudConfig(Page page, Class<T> cloudConfigClass) {
        return getCloudConfigAppliedOnResource(page.adaptTo(Resource.class), cloudConfigClass);
    }
}
