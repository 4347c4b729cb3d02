package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixCredentials;

/**
 * Built from credentials rather than a full DalverixConfig, unlike the sibling factories.
 */
public interface WorkflowApiClientFactory {
  WorkflowApiClient createClient(DalverixCredentials aDalverixCredentials);
}
