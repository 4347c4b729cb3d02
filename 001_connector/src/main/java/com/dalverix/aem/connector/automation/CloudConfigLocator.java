package com.dalverix.aem.connector.automation;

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
}
