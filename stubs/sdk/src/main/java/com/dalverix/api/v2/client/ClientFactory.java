/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client;

import com.dalverix.api.client.authentication.HttpClientSettings;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Shared transport settings of the API clients built through the factories. */
@Getter
@AllArgsConstructor
public class ClientFactory {
    private final HttpClientSettings httpClientSettings;

    public ClientFactory() {
        this(new HttpClientSettings());
    }
}
