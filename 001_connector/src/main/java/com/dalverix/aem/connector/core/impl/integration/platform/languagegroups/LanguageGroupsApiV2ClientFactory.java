/*
 * Provides LanguageGroupsApiClient instances as an OSGi service. On activation it creates one
 * generic language groups API factory. Each createClient call asks the injected ApiInstanceBuilder
 * for an API instance built from that factory and the given credentials, then wraps it in a new V2
 * client. createClient needs activate to have run first.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.languagegroups;

import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.aem.connector.core.impl.integration.platform.LanguageGroupsApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.LanguageGroupsApiClientFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;

import net.dalverix.api.internal.languagegroups.v2.LanguageGroupsApi;
import net.dalverix.api.internal.languagegroups.v2.LanguageGroupsApiFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = LanguageGroupsApiClientFactory.class)
public class LanguageGroupsApiV2ClientFactory implements LanguageGroupsApiClientFactory {

    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;

    private AbstractApiFactory<LanguageGroupsApi> apiFactory;

    @Activate
    protected void activate() {
        // The raw cast makes the assignment to the generic field compile as an unchecked
        // conversion.
        apiFactory = (AbstractApiFactory) new LanguageGroupsApiFactory();
    }

    @Override
    public LanguageGroupsApiClient createClient(final DalverixCredentials config) {
        // Each call returns a fresh client that the caller owns, and closing it closes the API
        // instance it wraps.
        return new LanguageGroupsApiV2Client(apiInstanceBuilder.buildClient(apiFactory, config));
    }
}
