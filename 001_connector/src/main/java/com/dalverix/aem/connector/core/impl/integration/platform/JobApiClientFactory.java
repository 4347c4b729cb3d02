/*
 * Creates a job API client for one connector configuration.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;

public interface JobApiClientFactory {
    public JobApiClient createClient(DalverixConfig connectorConfig);
}
