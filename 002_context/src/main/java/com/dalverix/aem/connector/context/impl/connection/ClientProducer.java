/*
 * Wraps one set of connection settings and an executor so that callers can ask the factory for
 * gateway clients on demand without holding those inputs themselves.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.aem.connector.context.impl.ConnectionSettings;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;

import java.util.concurrent.Executor;

import static java.util.Objects.requireNonNull;

class ClientProducer {
  private final ConnectionSettings settings;
  private final GatewayClientFactory clientFactory;
  private final Executor executor;

  ClientProducer(ConnectionSettings settings, GatewayClientFactory clientFactory,
                     Executor executor) {
    this.settings = requireNonNull(settings);
    this.executor = requireNonNull(executor);
    this.clientFactory = requireNonNull(clientFactory);
  }

  /**
   * Each call goes back to the factory rather than caching a client. The settings and executor are
   * fixed at construction and are never null.
   */
  CmsGatewayClient create() throws CmsGatewayClientException {
    return clientFactory.createClient(settings, executor);
  }

  String getProjectId() {
    return settings.getProjectId();
  }
}
