/*
 * Provides a cloud config whose credentials come straight from a DalverixCredentialsConfiguration
 * service; the factory uses it whenever that configuration is specified. It has no repository path
 * and no per-locale or per-project variants, and it reports itself as read-only.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixCredentialsConfiguration;
import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Immutable Dalverix config provided by OSGi Configuration
 */
public class OsgiDalverixCloudConfig extends BaseDalverixCloudConfig {

    private final DalverixCredentialsConfiguration config;

    OsgiDalverixCloudConfig(DalverixCredentialsConfiguration config, ProjectApiClientFactory projectApiClientFactory, ResourceResolver resourceResolver) {
        super(projectApiClientFactory, resourceResolver);
        this.config = config;
    }

    @Override
    public String getPath() {
        // Returns null because these credentials are not stored at any repository path.
        return null;
    }

    @Override
    public DalverixCloudConfig getForLocale(String locale) {
        // Every locale and every project resolves to the same single set of credentials.
        return this;
    }

    @Override
    public DalverixCloudConfig getForProject(String projectUid) {
        return this;
    }

    @Override
    public List<DalverixProjectLocaleCredentials> getLocaleProjectConfigs() {
        return Collections.emptyList();
    }

    @Override
    public String getProjectId() {
        return config.getProjectId();
    }

    @Override
    public String getUserIdentifier() {
        return config.getUserIdentifier();
    }

    @Override
    public String getTokenSecret() {
        // Returned as supplied, without the unprotect step the JCR variant applies.
        return config.getTokenSecret();
    }

    @Override
    public boolean isValid() {
        // Reads the values from the configuration service on every call, not from a snapshot.
        return StringUtils.isNotEmpty(config.getProjectId())
                && StringUtils.isNotEmpty(config.getUserIdentifier())
                && StringUtils.isNotEmpty(config.getTokenSecret());
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
