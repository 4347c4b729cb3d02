/*
 * OSGi component that builds an InstantDalverixPlatformClient from a file translations client and
 * a project client. Injected factories create both from the same DalverixConfig. The file
 * translations client is created first; if anything afterwards throws, it is closed before the
 * exception is rethrown, so a failed build does not leave it open.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.instant;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.FileTranslationsApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.FileTranslationsApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = InstantDalverixPlatformClientFactory.class)
public class InstantDalverixPlatformClientFactory {
  private static final Logger LOGGER = LoggerFactory.getLogger(InstantDalverixPlatformClientFactory.class);

  @Reference
  private FileTranslationsApiClientFactory fileTranslationsApiClientFactory;
  @Reference
  private ProjectApiClientFactory projectApiClientFactory;

  /**
   * Creates new instant platform client.
   * Ensures proper client closing on startup errors
   *
   * @param aDalverixConfig configuration
   * @return instant platform client
   */
  public InstantDalverixPlatformClient createClient(DalverixConfig aDalverixConfig) {
    FileTranslationsApiClient fileTranslationsApiClient = null;

    try {
      fileTranslationsApiClient = fileTranslationsApiClientFactory.createClient(aDalverixConfig);
      ProjectApiClient projectApiClient = projectApiClientFactory.createClient(aDalverixConfig);
      return new InstantDalverixPlatformClient(fileTranslationsApiClient, projectApiClient);
    } catch (Exception e) {
      // Null means the first factory call itself threw, so there is nothing to close.
      if (fileTranslationsApiClient != null) {
        try {
          fileTranslationsApiClient.close();
        } catch (Exception closeEx) {
          LOGGER.warn("Failed to close FileTranslationsApiClient during cleanup", closeEx);
        }
      }
      // Rethrowing the caught Exception compiles without a throws clause because the try block
      // throws no checked exception, so only unchecked exceptions reach here.
      throw e;
    }
  }
}
