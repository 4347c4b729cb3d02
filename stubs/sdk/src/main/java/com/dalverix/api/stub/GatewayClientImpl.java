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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command channel of one project, connected to the in-memory platform: the platform sends a
 * GetHtmlCommand for each file of an executed batch (and, on connect, for each file without context),
 * then a GetResourceCommand for each resource path the page references (src/href attributes, asked
 * under the file uri's prefix, e.g. "job:/content/dam/a.png"), and keeps the answers as their context.
 * No network address is called.
 */
public class GatewayClientImpl implements CmsGatewayClient {
    private static final Pattern REFERENCE = Pattern.compile("(?:src|href)=\"(/[^\"]*)\"");
    final String projectId;
    private final Authenticator authenticator;
    private final Executor executor;
    private final CloseableHttpAsyncClient uploadTransport;
    private final Platform platform = Platform.get();
    private volatile CommandChannelHandler handler;

    public GatewayClientImpl(String projectId, Authenticator authenticator, Executor executor, CloseableHttpAsyncClient uploadTransport) {
        this.projectId = projectId;
        this.authenticator = authenticator;
        this.executor = executor;
        this.uploadTransport = uploadTransport;
    }

    @Override
    public void connect(CommandChannelHandler handler) throws CmsGatewayClientException {
        try {
            synchronized (platform) {
                platform.project(new Session(authenticator.getUserIdentifier(), authenticator.getUserSecret()), projectId);
            }
        } catch (RestApiRuntimeException e) {
            throw new CmsGatewayClientException("Cannot open the command channel of project " + projectId + ": " + e.getMessage(), e);
        }
        this.handler = handler;
        platform.gatewayClients.add(this);
        handler.onConnect();
        synchronized (platform) {
            platform.files(projectId).keySet().stream().filter(uri -> !platform.context.getOrDefault(projectId, Collections.emptyMap()).containsKey(uri))
                    .forEach(uri -> dispatch(new GetHtmlCommand(uri)));
        }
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
        String uri = upload.getCommand().getUri();
        String content = upload instanceof HtmlUpload ? ((HtmlUpload) upload).getBody() : readAll(upload.getContentStream());
        keep(uri, content);
        if (upload instanceof HtmlUpload) {
            for (Matcher m = REFERENCE.matcher(content); m.find(); ) {
                dispatch(new GetResourceCommand(uri.substring(0, uri.indexOf(':') + 1) + m.group(1)));
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public void send(ErrorResponse errorResponse) {
        keep(errorResponse.getCommand().getUri(), "ERROR " + errorResponse.getErrorMessages());
    }

    /** Keeps what the CMS answered for the uri as the uri's context on the platform. */
    private void keep(String uri, String content) {
        synchronized (platform) {
            platform.context.computeIfAbsent(projectId, k -> new LinkedHashMap<>()).put(uri, content);
        }
    }

    @Override
    public void close() throws IOException {
        handler = null;
        platform.gatewayClients.remove(this);
        if (uploadTransport != null) {
            uploadTransport.close();
        }
    }
}
