/*
 * OSGi component that builds one FilesApi factory when it is activated. It then wraps a new
 * FilesApi, built for the given config, in a fresh client on each createClient call. The caller
 * owns each returned client and must close it.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.internalfile;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.aem.connector.core.impl.integration.platform.InternalFileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.InternalFileApiClientFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;

import net.dalverix.api.internal.files.v2.FilesApi;
import net.dalverix.api.internal.files.v2.FilesApiFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = InternalFileApiClientFactory.class)
public class InternalFileApiV1ClientFactory implements InternalFileApiClientFactory {
    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;

    private AbstractApiFactory<FilesApi> apiFactory;

    @Activate
    protected void activate() {
        // The injected builder is present before activate runs, so the factory is built once here
        // and reused by every createClient call.
        apiFactory = new FilesApiFactory(apiInstanceBuilder.getClientFactory());
    }

    @Override
    public InternalFileApiClient createClient(DalverixConfig config) {
        // No caching: every call yields a separate client, and closing one does not affect the
        // others.
        return new InternalFileApiV1Client(apiInstanceBuilder.buildClient(apiFactory, config));
    }
}
