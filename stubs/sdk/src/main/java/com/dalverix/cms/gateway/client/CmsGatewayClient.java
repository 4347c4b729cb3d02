/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client;

import com.dalverix.cms.gateway.client.command.CommandChannelHandler;
import com.dalverix.cms.gateway.client.command.ErrorResponse;
import com.dalverix.cms.gateway.client.upload.FileUpload;

import java.io.Closeable;
import java.io.IOException;

/** Command channel of one project: the platform asks the CMS for content, the CMS answers with uploads or errors. */
public interface CmsGatewayClient extends Closeable {
    void connect(CommandChannelHandler handler) throws CmsGatewayClientException;

    void send(FileUpload upload) throws CmsGatewayClientException, IOException;

    void send(ErrorResponse errorResponse);
}
