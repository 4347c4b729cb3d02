/*
 * Creates ProjectApiV2Client instances for a set of credentials. Activation builds one
 * ProjectsApiFactory from the builder's client factory. Each createClient call has the builder
 * turn that factory and the credentials into a ProjectsApi, and the new client takes it together
 * with the credentials' project id.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.projects;

import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.api.projects.v2.ProjectsApi;
import com.dalverix.api.projects.v2.ProjectsApiFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The ProjectsApiFactory is built once on activation and shared by every client this component
 * creates.
 */
@Component(service = ProjectApiClientFactory.class)
public class ProjectApiV2ClientFactory implements ProjectApiClientFactory {
    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;

    /**
     * Set only in activate, and createClient reads it, so clients can be created only after
     * activation.
     */
    private AbstractApiFactory<ProjectsApi> apiFactory;

    @Activate
    protected void activate() {
        apiFactory = new ProjectsApiFactory(apiInstanceBuilder.getClientFactory());
    }

    @Override
    public ProjectApiClient createClient(DalverixCredentials config) {
        // Each call builds a new ProjectsApi owned by the returned client, so each client must be
        // closed to release it.
        return new ProjectApiV2Client(apiInstanceBuilder.buildClient(apiFactory, config), config.getProjectId());
    }
}
