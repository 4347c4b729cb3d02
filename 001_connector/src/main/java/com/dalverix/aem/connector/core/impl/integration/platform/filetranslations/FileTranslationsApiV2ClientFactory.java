/*
 * OSGi component that turns a DalverixConfig into a FileTranslationsApiV2Client. At activation it
 * builds one FileTranslationsApiFactory and one ClientConfiguration from the injected
 * ApiInstanceBuilder, passing it the service-origin filter. Each createClient call reuses both to
 * build a fresh API instance and wraps it.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.filetranslations;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.aem.connector.core.impl.integration.platform.FileTranslationsApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.FileTranslationsApiClientFactory;
import com.dalverix.api.filetranslations.v2.FileTranslationsApi;
import com.dalverix.api.filetranslations.v2.FileTranslationsApiFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.api.v2.client.ClientConfiguration;

import java.util.Collections;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = FileTranslationsApiClientFactory.class)
public class FileTranslationsApiV2ClientFactory implements FileTranslationsApiClientFactory {

  @Reference
  private ApiInstanceBuilder apiInstanceBuilder;

  private AbstractApiFactory<FileTranslationsApi> apiFactory;
  private ClientConfiguration clientConfiguration;

  /**
   * Declarative Services injects the reference before calling this, and createClient depends on
   * both fields set here.
   */
  @Activate
  protected void activate() {
    apiFactory = new FileTranslationsApiFactory(apiInstanceBuilder.getClientFactory());
    clientConfiguration = apiInstanceBuilder.createClientConfiguration(Collections.singletonList(new FileTranslationClientRequestFilter()));
  }

  @Override
  public FileTranslationsApiClient createClient(DalverixConfig aDalverixConfig) {
    // Each call yields a new client that the caller owns and must close.
    return new FileTranslationsApiV2Client(apiInstanceBuilder.buildClient(apiFactory, aDalverixConfig, clientConfiguration));
  }
}
