/*
 * Creates an InternalFileApiClient from one DalverixConfig; the caller closes it.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;

public interface InternalFileApiClientFactory {
  InternalFileApiClient createClient(DalverixConfig aDalverixConfig);
}
