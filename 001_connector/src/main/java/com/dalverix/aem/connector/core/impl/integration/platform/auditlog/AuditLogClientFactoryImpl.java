/*
 * OSGi factory for audit log clients. Activation creates the audit log API factory once. Each
 * createClient call asks the injected builder for a new API instance configured from the given
 * config and wraps it with the config's project id, so every call returns a separate client.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.auditlog;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.aem.connector.core.impl.integration.platform.AuditLogClient;
import com.dalverix.aem.connector.core.impl.integration.platform.AuditLogClientFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.auditlog.sdk.AuditLogApi;
import com.dalverix.auditlog.sdk.AuditLogApiFactory;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(AuditLogClientFactory.class)
@Component
public class AuditLogClientFactoryImpl implements AuditLogClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogClientFactoryImpl.class);

    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;

    private AbstractApiFactory<AuditLogApi> apiFactory;

    @Activate
    protected void activate() {
        // Must run before createClient, which passes this factory to the builder.
        apiFactory = (AbstractApiFactory<AuditLogApi>) new AuditLogApiFactory();
    }

    @Override
    public AuditLogClient createClient(final DalverixConfig config) {
        // The project id becomes the project uid under which records are written.
        return new AuditLogClientImpl(apiInstanceBuilder.buildClient(apiFactory, config), config.getProjectId());
    }

    protected void bindApiInstanceBuilder(final ApiInstanceBuilder apiInstanceBuilder) {
        this.apiInstanceBuilder = apiInstanceBuilder;
    }

    protected void unbindApiInstanceBuilder(final ApiInstanceBuilder apiInstanceBuilder) {
        // Clears the field only if the departing builder is the current one, keeping any
        // replacement that is already bound.
        if (this.apiInstanceBuilder == apiInstanceBuilder) {
            this.apiInstanceBuilder = null;
        }
    }
}
