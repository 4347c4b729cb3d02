/*
 * Creates a file API client for one connector configuration.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;

public interface FileApiClientFactory {

    public FileApiClient createClient(DalverixConfig connectorConfig);
}
