package com.dalverix.aem.connector.automation.impl;

import com.day.cq.wcm.api.Page;

/**
 * Locates applicable cloud configuration for resources.
 */
public interface CloudConfigLocator {
    /**
     * Finds cloud configuration of specified class for specified page
     * @param page page to find cloud configuration for
     * @param cloudConfigClass cloud config type
     * @param <T> cloud config type
     * @return cloud config or null if not found
     */
    <T> T getCloudConfig(Page page, Class<T> cloudConfigClass);

    /**
     * Finds cloud configuration of specified class for resource at specified path
     * @param path path of page to find cloud configuration for
     * @param cloudConfigClass cloud config type
     * @param <T> cloud config type
     * @return cloud config or null if not found
     */
    <T> T getCloudConfig(String path, Class<T> cloudConfigClass);
}
