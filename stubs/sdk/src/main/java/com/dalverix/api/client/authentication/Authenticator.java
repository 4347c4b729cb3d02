/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.client.authentication;

import com.dalverix.api.stub.Platform;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Obtains access tokens for a user identifier / token secret pair. */
@Getter
@AllArgsConstructor
public class Authenticator {
    private final String userIdentifier;
    private final String userSecret;
    private final HttpClientSettings httpClientSettings;

    /** Checks the credentials against the platform and returns a bearer token. */
    public String getAccessToken() {
        return Platform.get().authenticate(userIdentifier, userSecret);
    }
}
