/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.command;

/** Asks for the rendered HTML of a file uri. */
public class GetHtmlCommand extends BaseCommand {
    public GetHtmlCommand(String uri) {
        super(uri);
    }
}
