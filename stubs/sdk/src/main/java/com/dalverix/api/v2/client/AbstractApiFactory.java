/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client;

import com.dalverix.api.stub.Session;

/** Builds an API object of type T bound to one pair of credentials. */
public abstract class AbstractApiFactory<T> {
    private final ClientFactory clientFactory;

    protected AbstractApiFactory() {
        this(new ClientFactory());
    }

    protected AbstractApiFactory(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public T buildApi(String userIdentifier, String userSecret) {
        return buildApi(userIdentifier, userSecret, new ClientConfiguration());
    }

    public T buildApi(String userIdentifier, String userSecret, ClientConfiguration configuration) {
        return createApi(new Session(userIdentifier, userSecret, clientFactory, configuration));
    }

    protected abstract T createApi(Session session);
}
