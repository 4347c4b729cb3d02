/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client;

import com.dalverix.api.stub.Session;

/**
 * Builds an API object of type T bound to one pair of credentials. The stand-in makes no HTTP call,
 * so the transport settings and request filters go unused.
 */
public abstract class AbstractApiFactory<T> {

    protected AbstractApiFactory() {
    }

    protected AbstractApiFactory(ClientFactory clientFactory) {
    }

    public T buildApi(String userIdentifier, String userSecret) {
        return createApi(new Session(userIdentifier, userSecret));
    }

    public T buildApi(String userIdentifier, String userSecret, ClientConfiguration configuration) {
        return buildApi(userIdentifier, userSecret);
    }

    protected abstract T createApi(Session session);
}
