/*
 * Contract for answering gateway HTML and resource commands by replying through the given client,
 * plus the mapping from a repository path to the path actually requested.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.command.GetHtmlCommand;
import com.dalverix.cms.gateway.client.command.GetResourceCommand;

public interface ResourceLoadingHandler {
    void loadHtml(CmsGatewayClient client, GetHtmlCommand command);

    void loadResource(CmsGatewayClient client, GetResourceCommand command);

    String buildTailedPath(String path);
}
