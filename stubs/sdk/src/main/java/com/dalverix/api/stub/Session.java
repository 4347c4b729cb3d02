/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.v2.client.ClientConfiguration;
import com.dalverix.api.v2.client.ClientFactory;

/** The credentials and settings one API object was built with. */
public class Session {
    final String userIdentifier;
    final String userSecret;
    final ClientFactory clientFactory;
    final ClientConfiguration configuration;
    final Platform platform = Platform.get();

    public Session(String userIdentifier, String userSecret, ClientFactory clientFactory, ClientConfiguration configuration) {
        this.userIdentifier = userIdentifier;
        this.userSecret = userSecret;
        this.clientFactory = clientFactory;
        this.configuration = configuration;
    }
}
