package com.dalverix.aem.connector.context;

import com.dalverix.cms.gateway.client.CmsGatewayClientException;

import java.io.IOException;

/**
 * Interface for working with context connection.
 */
public interface ContextConnection {

    /**
     * Establishes context connection.
     * After successful creation of the connection its state will be updated regularly until {link disconnect()} is called.
     * @throws CmsGatewayClientException if client encounters throughout communication while opening the connection
     */
    void connect() throws CmsGatewayClientException;

    /**
     * Closes context connection.
     * {link disconnect()} is safe call. It swallows all exceptions which may be thrown on attempt to unlock context.
     * @throws IOException since context connection is closed by HTTP client.
     */
    void disconnect() throws IOException;

    /**
     * Sends heartbeat. It just make sure that the Gateway Connection flags context as alive.
     */
    void heartbeat();
    /**
     * Returns configuration-defined project id.
     * @return Gateway Project Id
     */
    String getProjectId();
}
