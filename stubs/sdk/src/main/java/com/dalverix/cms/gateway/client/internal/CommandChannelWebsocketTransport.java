/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.internal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.glassfish.tyrus.client.ClientManager;

/** Websocket transport of the command channel. */
@Getter
@AllArgsConstructor
public class CommandChannelWebsocketTransport implements CommandChannelTransport {
    private final ClientManager clientManager;
}
