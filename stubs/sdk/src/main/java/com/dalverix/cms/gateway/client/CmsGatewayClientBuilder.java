/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client;

import com.dalverix.api.client.authentication.Authenticator;
import com.dalverix.api.stub.GatewayClientImpl;
import com.dalverix.cms.gateway.client.internal.CommandChannelTransport;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

import java.util.concurrent.Executor;

/** Builds the command channel client of a project; the setters return the builder. */
@Setter
@Accessors(chain = true)
public class CmsGatewayClientBuilder {
    private String projectId;
    private String tokenType;
    private Authenticator authenticator;
    private String commandChannelEndpoint;
    private String uploadChannelEndpoint;
    private CloseableHttpAsyncClient uploadChannelTransport;
    private CommandChannelTransport commandChannelTransport;
    private long defaultHeartbeatInterval;
    private Executor commandExecutor;

    public static CmsGatewayClientBuilder create() {
        return new CmsGatewayClientBuilder();
    }

    public CmsGatewayClient build() throws CmsGatewayClientException {
        if (projectId == null || authenticator == null || commandExecutor == null) {
            throw new CmsGatewayClientException("projectId, authenticator and commandExecutor are required");
        }
        return new GatewayClientImpl(projectId, authenticator, commandExecutor, uploadChannelTransport);
    }
}
