/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.client.authentication.Authenticator;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.cms.gateway.client.command.BaseCommand;
import com.dalverix.cms.gateway.client.command.CommandChannelHandler;
import com.dalverix.cms.gateway.client.command.ErrorResponse;
import com.dalverix.cms.gateway.client.command.GetHtmlCommand;
import com.dalverix.cms.gateway.client.command.GetResourceCommand;
import com.dalverix.cms.gateway.client.upload.FileUpload;
import com.dalverix.cms.gateway.client.upload.HtmlUpload;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Command channel of one project, connected to the in-memory platform: the platform sends a
 * GetHtmlCommand for each file of an executed batch, and keeps the answers as the files' context.
 */
public class GatewayClientImpl implements CmsGatewayClient {
    final String projectId;
    private final Authenticator authenticator;
    private final Executor executor;
    private final CloseableHttpAsyncClient uploadTransport;
    private volatile CommandChannelHandler handler;

    public GatewayClientImpl(String projectId, Authenticator authenticator, Executor executor, CloseableHttpAsyncClient uploadTransport) {
        this.projectId = projectId;
        this.authenticator = authenticator;
        this.executor = executor;
        this.uploadTransport = uploadTransport;
    }

    @Override
    public void connect(CommandChannelHandler handler) throws CmsGatewayClientException {
        Platform platform = Platform.get();
        try {
            synchronized (platform) {
                platform.project(new Session(authenticator.getUserIdentifier(), authenticator.getUserSecret(), null, null), projectId);
            }
        } catch (RestApiRuntimeException e) {
            throw new CmsGatewayClientException("Cannot open the command channel of project " + projectId + ": " + e.getMessage(), e);
        }
        this.handler = handler;
        platform.gatewayClients.add(this);
        handler.onConnect();
    }

    void dispatch(BaseCommand command) {
        CommandChannelHandler current = handler;
        if (current != null) {
            executor.execute(() -> {
                if (command instanceof GetHtmlCommand) {
                    current.onGetHtmlCommand((GetHtmlCommand) command);
                } else {
                    current.onGetResourceCommand((GetResourceCommand) command);
                }
            });
        }
    }

    @Override
    public void send(FileUpload upload) throws CmsGatewayClientException, IOException {
        if (handler == null) {
            throw new CmsGatewayClientException("The command channel is not connected");
        }
        String content = upload instanceof HtmlUpload ? ((HtmlUpload) upload).getBody() : readAll(upload.getContentStream());
        Platform platform = Platform.get();
        synchronized (platform) {
            platform.context.put(projectId + ' ' + upload.getCommand().getUri(), content);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public void send(ErrorResponse errorResponse) {
        Platform platform = Platform.get();
        synchronized (platform) {
            platform.context.put(projectId + ' ' + errorResponse.getCommand().getUri(), "ERROR " + errorResponse.getErrorMessages());
        }
    }


    @Override
    public void close() throws IOException {
        handler = null;
        Platform.get().gatewayClients.remove(this);
        if (uploadTransport != null) {
            uploadTransport.close();
        }
    }
}
