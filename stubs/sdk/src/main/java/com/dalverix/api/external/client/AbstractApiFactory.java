/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.external.client;

import com.dalverix.api.stub.Session;

/** Builds the API named by {@link #getApiClass()}, bound to one pair of credentials. */
public abstract class AbstractApiFactory<T> {

    protected abstract Class<T> getApiClass();

    public T buildApi(String userIdentifier, String userSecret) {
        return createApi(new Session(userIdentifier, userSecret));
    }

    protected T createApi(Session session) {
        return com.dalverix.api.stub.RestProxy.create(getApiClass(), session);
    }
}
