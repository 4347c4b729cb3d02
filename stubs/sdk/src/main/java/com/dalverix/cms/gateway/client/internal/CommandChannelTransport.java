/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client.internal;

/** Transport of the command channel. */
public interface CommandChannelTransport {
}
