/*
 * Builds a ProjectApiClient for the given credentials.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixCredentials;

public interface ProjectApiClientFactory {
    ProjectApiClient createClient(DalverixCredentials config);
}
