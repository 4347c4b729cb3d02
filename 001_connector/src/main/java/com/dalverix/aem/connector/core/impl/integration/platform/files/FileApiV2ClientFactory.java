/*
 * Creates FileApiClient instances, one per configuration, as an OSGi component. On activation it
 * builds one FilesApiFactory from the ApiInstanceBuilder's shared ClientFactory, so every client
 * it creates uses the same proxy settings. createClient binds that factory to a configuration's
 * credentials and wraps the result with the configuration's project id.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.files;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClientFactory;
import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.files.v2.FilesApiFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The FilesApiFactory is built once on activation and shared by every client this component
 * creates.
 */
@Component(service = FileApiClientFactory.class)
public class FileApiV2ClientFactory implements FileApiClientFactory {
    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;

    private AbstractApiFactory<FilesApi> apiFactory;

    @Activate
    protected void activate() {
        // The mandatory reference is bound, and its component activated, before this runs, so the
        // builder's ClientFactory already exists.
        apiFactory = new FilesApiFactory(apiInstanceBuilder.getClientFactory());
    }

    @Override
    public FileApiClient createClient(DalverixConfig connectorConfig) {
        return new FileApiV2Client(apiInstanceBuilder.buildClient(apiFactory, connectorConfig), connectorConfig.getProjectId());
    }
}
