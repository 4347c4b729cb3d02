/*
 * Builds WorkflowApiClient instances for the v3 workflows API as an OSGi service. Activation
 * creates one shared WorkflowsApiFactory from the referenced builder's client factory. Each
 * createClient call passes that factory and the given credentials to the builder, then wraps the
 * result with the credentials' project id.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.workflow;

import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.aem.connector.core.impl.integration.platform.WorkflowApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.WorkflowApiClientFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;

import net.dalverix.api.internal.workflows.v3.WorkflowsApi;
import net.dalverix.api.internal.workflows.v3.WorkflowsApiFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = WorkflowApiClientFactory.class)
public class WorkflowApiV3ClientFactory implements WorkflowApiClientFactory {
    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;
    private AbstractApiFactory<WorkflowsApi> apiFactory;

    @Activate
    protected void activate() {
        // Runs once after the builder reference is bound, so every createClient call can reuse
        // this one factory.
        this.apiFactory = (AbstractApiFactory) new WorkflowsApiFactory(apiInstanceBuilder.getClientFactory());
    }

    @Override
    public WorkflowApiClient createClient(DalverixCredentials config) {
        return new WorkflowsApiV3Client(apiInstanceBuilder.buildClient(apiFactory, config), config.getProjectId());
    }
}
