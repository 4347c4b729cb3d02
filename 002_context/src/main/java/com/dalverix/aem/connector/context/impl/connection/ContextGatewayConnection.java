/*
 * Keeps at most one stored gateway client per project and ties it to a lock obtained through the
 * lock service. connect builds a client and installs it with a compare-and-set, opening the
 * channel only when the lock is obtained. disconnect, heartbeat and the channel callbacks release
 * the client and the lock. Commands arriving over the channel go to the loading handler along with
 * the client that received them. The atomic holder is shared between caller threads and channel
 * callbacks. Each clearing step compares against one specific client, so a late callback for an
 * old client cannot drop a newer one.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.aem.connector.context.ContextConnection;
import com.dalverix.aem.connector.context.impl.ContextLockSettings;
import com.dalverix.aem.connector.context.impl.connection.config.ContextLockService;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.cms.gateway.client.command.CommandChannelHandler;
import com.dalverix.cms.gateway.client.command.GetHtmlCommand;
import com.dalverix.cms.gateway.client.command.GetResourceCommand;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.requireNonNull;

class ContextGatewayConnection implements ContextConnection {
  private static final Logger LOGGER = LoggerFactory.getLogger(ContextGatewayConnection.class);

  private final ClientProducer clientProducer;
  private final ResourceLoadingHandler loadingHandler;
  private final ContextLockService contextLocker;
  private final ContextLockSettings lockConfig;
  /**
   * Null means no client is stored. It is set by connect and cleared by disconnect or by the
   * handler callbacks.
   */
  private final AtomicReference<CmsGatewayClient> clientHolder = new AtomicReference<>();

  ContextGatewayConnection(ClientProducer clientProducer, ResourceLoadingHandler loadingHandler,
                           ContextLockService contextLocker,
                           ContextLockSettings lockConfig) {
    this.clientProducer = requireNonNull(clientProducer);
    this.loadingHandler = requireNonNull(loadingHandler);
    this.contextLocker = requireNonNull(contextLocker);
    this.lockConfig = requireNonNull(lockConfig);
  }

  @Override
  public void connect() throws CmsGatewayClientException {
    // A client is built before checking whether one is already stored. If one is, this new client
    // is closed in the else branch.
    final CmsGatewayClient client = clientProducer.create();
    boolean notConnected = clientHolder.compareAndSet(null, client);
    if (notConnected) {
      LOGGER.info("Connecting to the command channel for projectId=\"{}\". May take some time.",
          clientProducer.getProjectId());
      try {
        // The command channel is opened only when tryLock succeeds for these lock settings.
        if (contextLocker.tryLock(lockConfig)) {
          clientHolder.get()
              .connect(new CommandChannelHandlerImpl(client));
        }
      } catch (CmsGatewayClientException e) {
        // Removes the client only if it is still the stored one, then closes it. A close failure
        // is attached as suppressed, so the caller sees the original connect error.
        clientHolder.compareAndSet(client, null);
        try {
          client.close();
        } catch (IOException closeEx) {
          e.addSuppressed(closeEx);
        }
        throw e;
      }
    } else {
      try {
        client.close();
      } catch (IOException e) {
        LOGGER.error("Error on closing HTTP Async client for projectId=\"{}\":", clientProducer.getProjectId(), e);
      }
      // Already connected, so the existing lock is extended instead of reconnecting.
      contextLocker.renewLock(lockConfig);
      LOGGER.info("No need to reconnect for projectId={}: already connected",
          clientProducer.getProjectId());
    }
  }

  @Override
  public void disconnect() throws IOException {
    CmsGatewayClient cmsGatewayClient = clientHolder.get();
    if (cmsGatewayClient != null) {
      // The lock is released before the client is closed. The holder is cleared only if no other
      // thread has swapped in a different client meanwhile.
      contextLocker.unlock(lockConfig);
      LOGGER.info("Closing the command channel for projectId={}", clientProducer.getProjectId());
      clientHolder.compareAndSet(cmsGatewayClient, null);
      cmsGatewayClient.close();
    } else {
      LOGGER.warn("Attempt to disconnect from already closed channel for projectId={}", clientProducer.getProjectId());
    }
  }

  @Override
  public void heartbeat() {
    try {
      // Renewal is attempted only while a client is stored. When renewal reports failure the
      // connection is dropped, and close errors are logged rather than thrown.
      if (clientHolder.get() != null && !contextLocker.renewLock(lockConfig)) {
        disconnect();
      }
    } catch (IOException ex) {
      LOGGER.error("Websocket is disconnected with error.", ex);
    }
  }

  @Override
  public String getProjectId() {
    return clientProducer.getProjectId();
  }

  /**
   * Bound to one client, so its callbacks change the holder only while that client is still the
   * stored one.
   */
  private class CommandChannelHandlerImpl implements CommandChannelHandler {
    private final CmsGatewayClient client;

    CommandChannelHandlerImpl(CmsGatewayClient client) {
      this.client = client;
    }

    @Override
    public void onConnect() {
      LOGGER.info("Connected to the command channel for projectId=\"{}\":", clientProducer.getProjectId());
      // Extends the lock that connect obtained, once the channel is actually up.
      contextLocker.renewLock(lockConfig);
    }

    @Override
    public void onDisconnect() {
      LOGGER.info("Disconnected from the command channel for projectId=\"{}\":", clientProducer.getProjectId());
      // Clears the holder only if it still holds this client, then releases the lock and closes
      // the client. Close errors are only logged, since a callback has nobody to throw to.
      clientHolder.compareAndSet(client, null);
      contextLocker.unlock(lockConfig);
      try {
        client.close();
      } catch (IOException e) {
        LOGGER.error("Error on closing HTTP Async client for projectId=\"{}\":", clientProducer.getProjectId(), e);
      }
    }

    @Override
    public void onError(Throwable throwable) {
      LOGGER.error("Error during communication over command channel for projectId=\"{}\":",
          clientProducer.getProjectId(), throwable);
      clientHolder.compareAndSet(client, null);
      contextLocker.unlock(lockConfig);
      try {
        client.close();
      } catch (IOException e) {
        LOGGER.error("Error on closing HTTP Async client for projectId=\"{}\" after communication error:",
            clientProducer.getProjectId(), e);
      }
    }

    @Override
    public void onGetHtmlCommand(GetHtmlCommand command) {
      // Replies go back through the same client that received the command.
      loadingHandler.loadHtml(client, command);
    }

    @Override
    public void onGetResourceCommand(GetResourceCommand command) {
      loadingHandler.loadResource(client, command);
    }
  }
}
