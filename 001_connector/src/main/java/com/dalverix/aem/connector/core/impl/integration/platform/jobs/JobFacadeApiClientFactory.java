/*
 * Produces JobApiClient instances as an OSGi component. The registered JobFacadeApiAdapterFactory
 * supplies a JobFacadeApi bound to the given configuration. The new client is tied to that
 * configuration's project id and uses it for every job call except listProjectCustomFields.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.jobs;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.JobFacadeApiAdapterFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Builds job clients on the JobFacadeApi that the registered adapter factory binds to a
 * configuration.
 */
@Component(service = JobApiClientFactory.class)
public class JobFacadeApiClientFactory implements JobApiClientFactory {
    @Reference
    private JobFacadeApiAdapterFactory jobFacadeApiAdapterFactory;

    @Override
    public JobApiClient createClient(DalverixConfig connectorConfig) {
        // Each call builds a fresh SDK client, which the returned JobApiClient owns and releases
        // in close.
        return new JobFacadeApiClient(jobFacadeApiAdapterFactory.createClient(connectorConfig), connectorConfig.getProjectId());
    }
}
