/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.command;

/** Asks for a resource (image, style sheet...) referenced by a page. */
public class GetResourceCommand extends BaseCommand {
    public GetResourceCommand(String uri) {
        super(uri);
    }
}
