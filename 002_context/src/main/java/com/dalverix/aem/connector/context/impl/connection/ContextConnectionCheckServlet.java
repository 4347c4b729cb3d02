/*
 * Answers a GET on a fixed servlet path with a connection check for one cloud configuration. The
 * configPath request parameter selects the configuration. The connection manager then initializes
 * the gateway context for it, waiting up to three seconds, and the resource loader fetches a fixed
 * start page to test the context URL and credentials. Each failure is reported on the response as
 * a 400, with a message chosen by exception type, and logged as a warning. The servlet writes
 * nothing to the response when both checks pass. Its four collaborators are set through OSGi bind
 * and unbind methods.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.context.ContextConnectionManager;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoader;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingConnectionException;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingCredentialsException;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingLoginException;
import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;

@SlingServlet(paths = "/services/dalverix/context/connection/check")
public class ContextConnectionCheckServlet extends SlingSafeMethodsServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContextConnectionCheckServlet.class);
  /**
   * Name of the request parameter that holds the cloud configuration path to look up.
   */
  static final String CONFIG_PATH_PARAMETER = "configPath";
  static final String ERROR_DURING_CHECKING_GATEWAY_CONNECTION = "Error during checking gateway connection";
  static final String ERROR_DURING_CHECKING_RESOURCE_LOADER_LOGIN = "Error during checking resource loader login";

  /**
   * These are user-facing texts sent back as error details. The catch blocks below choose among
   * them by the resource-loading exception type.
   */
  public final static String WRONG_CREDENTIALS_MESSAGE = "Couldn't authenticate AEM credentials for Dalverix context. " +
      "Check User and Password in \"Dalverix - Context Preview Settings (Touch)\" configuration (web console).";

  public final static String WRONG_CONTEXT_URL_MESSAGE = "Couldn't connect to AEM for testing Dalverix context. " +
      "Check Server URL in \"Dalverix - Context Preview Settings (Touch)\" configuration (web console).";

  public final static String NO_URL_AND_CREDENTIALS_MESSAGE = "Dalverix context is not configured. " +
      "Please complete configuration in \"Dalverix - Context Preview Settings (Touch)\" (web console).";

  @Reference
  private ServletUtils servletUtils;

  @Reference
  private ContextConnectionManager contextConnectionManager;

  @Reference
  private ResourceLoader resourceLoader;

  @Reference
  private CloudConfigLocator cloudConfigLocator;

  @Override
  protected void doGet(@Nonnull final SlingHttpServletRequest request, @Nonnull final SlingHttpServletResponse response)
      throws ServletException, IOException {

    // Declared outside the try so the catch blocks can log the project id of the configuration
    // that was found.
    DalverixCloudConfig cloudConfig = null;
    try {
      String configPath = request.getParameter(CONFIG_PATH_PARAMETER);
      cloudConfig = cloudConfigLocator.getCloudConfig(configPath, DalverixCloudConfig.class);
      // A null result ends the request with a 400 before any connection is attempted.
      if (cloudConfig == null) {
        String errorMessage = String.format("Error during checking connection for dalverix project, cloudConfig is abscent for config path %s",
            configPath);
        servletUtils.addErrorDetails(response, SC_BAD_REQUEST, errorMessage);
        LOGGER.warn(errorMessage);
        return;
      }
      // Blocks on the returned future for at most three seconds. A timeout or a failed future
      // surfaces as an exception and falls through to the last catch.
      final Boolean cmsGatewayClientInitializationResult = contextConnectionManager.initializeContextForConfig(cloudConfig)
          .get(3, TimeUnit.SECONDS);
      // A false result is reported, but the method still goes on to the resource load below.
      if (!cmsGatewayClientInitializationResult) {
        servletUtils.addErrorDetails(response, SC_BAD_REQUEST, ERROR_DURING_CHECKING_GATEWAY_CONNECTION);
        LOGGER.warn("{} {}: ", ERROR_DURING_CHECKING_GATEWAY_CONNECTION, cloudConfig.getProjectId());
      }
      // Loading this fixed page exercises the context URL and credentials. The exception type it
      // throws picks the message in the catch blocks below.
      resourceLoader.loadResource("/aem/start.html");
    } catch (ResourceLoadingConnectionException e) {
      servletUtils.addErrorDetails(response, SC_BAD_REQUEST, WRONG_CONTEXT_URL_MESSAGE);
      LOGGER.warn("{} {}: ", WRONG_CONTEXT_URL_MESSAGE, cloudConfig.getProjectId(), e);
    } catch (ResourceLoadingCredentialsException e) {
      servletUtils.addErrorDetails(response, SC_BAD_REQUEST, NO_URL_AND_CREDENTIALS_MESSAGE);
      LOGGER.warn("{} {}: ", NO_URL_AND_CREDENTIALS_MESSAGE, cloudConfig.getProjectId(), e);
    } catch (ResourceLoadingLoginException e) {
      servletUtils.addErrorDetails(response, SC_BAD_REQUEST, WRONG_CREDENTIALS_MESSAGE);
      LOGGER.warn("{} {}: ", WRONG_CREDENTIALS_MESSAGE, cloudConfig.getProjectId(), e);
    } catch (ResourceLoadingException e) {
      String errorMessage = e.getMessage();
      servletUtils.addErrorDetails(response, SC_BAD_REQUEST, errorMessage);
      LOGGER.warn("{} {}: ", ERROR_DURING_CHECKING_RESOURCE_LOADER_LOGIN, cloudConfig.getProjectId(), e);
    } catch (Exception e) {
      String errorMessage = e.getMessage();
      servletUtils.addErrorDetails(response, SC_BAD_REQUEST, errorMessage);
      LOGGER.warn("{} {}: ", ERROR_DURING_CHECKING_GATEWAY_CONNECTION,
          cloudConfig == null ? null : cloudConfig.getProjectId(), e);
    }
  }

  protected void bindServletUtils(ServletUtils servletUtils) {
    this.servletUtils = servletUtils;
  }

  /**
   * Clears the field only if the departing service is the one currently held. This way an unbind
   * that arrives after a replacement bind does not wipe out the newer reference.
   */
  protected void unbindServletUtils(ServletUtils servletUtils) {
    if (this.servletUtils == servletUtils) {
      this.servletUtils = null;
    }
  }

  protected void bindContextConnectionManager(ContextConnectionManager contextConnectionManager) {
    this.contextConnectionManager = contextConnectionManager;
  }

  protected void unbindContextConnectionManager(ContextConnectionManager contextConnectionManager) {
    if (this.contextConnectionManager == contextConnectionManager) {
      this.contextConnectionManager = null;
    }
  }

  protected void bindResourceLoader(ResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
  }

  protected void unbindResourceLoader(ResourceLoader resourceLoader) {
    if (this.resourceLoader == resourceLoader) {
      this.resourceLoader = null;
    }
  }

  protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
    this.cloudConfigLocator = cloudConfigLocator;
  }

  protected void unbindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
    if (this.cloudConfigLocator == cloudConfigLocator) {
      this.cloudConfigLocator = null;
    }
  }
}
