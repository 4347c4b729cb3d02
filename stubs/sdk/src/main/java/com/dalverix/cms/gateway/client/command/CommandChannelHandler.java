/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.command;

/** Receives the events and commands of the command channel. */
public interface CommandChannelHandler {
    void onConnect();

    void onDisconnect();

    void onError(Throwable error);

    void onGetHtmlCommand(GetHtmlCommand command);

    void onGetResourceCommand(GetResourceCommand command);
}
