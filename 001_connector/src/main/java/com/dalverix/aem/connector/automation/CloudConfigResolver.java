package com.dalverix.aem.connector.automation;

import com.dalverix.aem.connector.core.DalverixCloudConfig;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public interface CloudConfigResolver {
    /**
     * Resolves the correct Cloud Config based on passed base Cloud Config and Resource
     *
     * @param resource base Resource where you want to check
     * @return {@link DalverixCloudConfig} properly configured for this resource
     */
    DalverixCloudConfig getConfigByResource(DalverixCloudConfig config, Resource resource, String projectUid);

    /**
     * Path-based form of getConfigByResource, so callers can resolve a config without loading the
     * Resource first.
     */
    DalverixCloudConfig getConfigByPath(DalverixCloudConfig config, ResourceResolver resourceResolver, String path, String projectUid);
}
