/*
 * Builds a DalverixPlatformClient from a config; the client is AutoCloseable and should be closed.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixConfig;

public interface DalverixPlatformClientFactory {
    DalverixPlatformClient createClient(DalverixConfig dalverixConfig);
}
