/*
 * Creates SDK API objects for the connector as a single OSGi service. On activation it turns the
 * NetworkSettings proxy options into HttpClientSettings and builds one ClientFactory. Other
 * factories fetch that ClientFactory through getClientFactory to construct their API factories.
 * buildClient then binds an API factory to one configuration's user identifier and token secret.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.NetworkSettings;
import com.dalverix.api.client.authentication.HttpClientSettings;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.api.v2.client.ClientConfiguration;
import com.dalverix.api.v2.client.ClientFactory;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

import javax.ws.rs.client.ClientRequestFilter;
import java.util.List;

/**
 * Builds the platform API objects through the SDK factories, bound to the credentials of a
 * configuration. The shared client factory carries the proxy settings read at activation.
 */
@Component
@Service(ApiInstanceBuilder.class)
public class ApiInstanceBuilder {

    @Reference
    private NetworkSettings networkSettings;

    /**
     * Assigned only in activate, so getClientFactory returns null before the component is
     * activated.
     */
    private ClientFactory clientFactory;

    @Activate
    protected void activate() {
        // Proxy settings are read only here, so the ClientFactory keeps the values present at
        // activation.
        HttpClientSettings httpClientSettings = new HttpClientSettings();
        if (networkSettings.isProxyEnabled()) {
            // When authentication is required, the user and password go to the proxy; otherwise
            // host and port alone configure an anonymous proxy. With the proxy disabled, the
            // settings stay at their defaults.
            httpClientSettings.setProxy(networkSettings.requireProxyAuthentication()
                    ? HttpClientSettings.Proxy.withAuthentication(networkSettings.getProxyHost(), networkSettings.getProxyPort(),
                            networkSettings.getProxyUser(), networkSettings.getProxyPassword())
                    : HttpClientSettings.Proxy.anonymous(networkSettings.getProxyHost(), networkSettings.getProxyPort()));
        }
        clientFactory = new ClientFactory(httpClientSettings);
    }

    public ClientFactory getClientFactory() {
        return clientFactory;
    }

    public ClientConfiguration createClientConfiguration(List<? extends ClientRequestFilter> filters) {
        return ClientConfiguration.create(filters);
    }

    public <T> T buildClient(AbstractApiFactory<T> apiFactory, DalverixCredentials credentials) {
        // Uses the factory's default client configuration; the overload below takes one built by
        // createClientConfiguration, for example with request filters.
        return apiFactory.buildApi(credentials.getUserIdentifier(), credentials.getTokenSecret());
    }

    public <T> T buildClient(AbstractApiFactory<T> apiFactory, DalverixCredentials credentials, ClientConfiguration configuration) {
        return apiFactory.buildApi(credentials.getUserIdentifier(), credentials.getTokenSecret(), configuration);
    }

    /**
     * Same binding for factories from the external-client SDK package, a different type from the
     * v2 AbstractApiFactory.
     */
    public <T> T buildClient(com.dalverix.api.external.client.AbstractApiFactory<T> apiFactory, DalverixCredentials credentials) {
        return apiFactory.buildApi(credentials.getUserIdentifier(), credentials.getTokenSecret());
    }

    protected void bindNetworkSettings(NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    protected void unbindNetworkSettings(NetworkSettings networkSettings) {
        // Clears only when the departing instance is the one held, so a replacement bound first is
        // kept.
        if (this.networkSettings == networkSettings) {
            this.networkSettings = null;
        }
    }
}
