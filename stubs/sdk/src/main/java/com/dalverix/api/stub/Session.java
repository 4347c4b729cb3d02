/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

/** The credentials one API object was built with. */
public class Session {
    final String userIdentifier;
    final String userSecret;
    final Platform platform = Platform.get();

    public Session(String userIdentifier, String userSecret) {
        this.userIdentifier = userIdentifier;
        this.userSecret = userSecret;
    }
}
