/*
 * Tests the credentials of a cloud configuration, named by the configPath request parameter, by
 * making a file-list call to the remote project with a client built from that configuration. The
 * base configuration is tried first, then the configuration returned for each locale-specific
 * project entry. The first failing check writes an error status and message to the response and
 * ends the request. A missing configuration yields 400, and when every call succeeds this servlet
 * writes nothing.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;
import com.dalverix.aem.connector.core.impl.integration.AuthenticationException;
import com.dalverix.aem.connector.core.impl.integration.NotFoundException;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClientFactory;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/services/dalverix/cloud/config/connection/check")
public class CloudConfigConnectionCheckServlet extends SlingAllMethodsServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudConfigConnectionCheckServlet.class);
    static final String CONFIG_PATH_PARAMETER = "configPath";
    static final String PROJECT_NOT_FOUND = "User credentials don't match Project, change your Project ID or credentials.";
    static final String AUTHENTICATION_ERROR = "Couldn't authenticate credentials. Check your User Identifier and Token Secret.";
    public static final String ERROR_DURING_CHECKING_CONNECTION_FOR_DALVERIX_PROJECT = "Error during checking connection for dalverix project";
    public static final String CLOUD_CONFIG_IS_ABSCENT_FOR_CONFIG_PATH = ", cloudConfig is abscent for config path";
    /**
     * Reported with 400 when client creation or the list call throws IllegalStateException.
     */
    static final String DECRYPTION_ERROR = "Configurations have been encrypted. Please test your User Identifier and Token Secret.";

    @Reference
    private CloudConfigLocator cloudConfigLocator;
    @Reference
    private FileApiClientFactory fileApiClientFactory;
    @Reference
    private ServletUtils servletUtils;

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        String configPath = request.getParameter(CONFIG_PATH_PARAMETER);
        // The path is passed on unchecked; if no configuration comes back, the next line answers
        // 400.
        DalverixCloudConfig cloudConfig = cloudConfigLocator.getCloudConfig(configPath, DalverixCloudConfig.class);

        if (!existsCloudConfig(response, configPath, cloudConfig)) return;
        if (!validateConfig(response, cloudConfig)) return;

        // Each locale entry is checked with the configuration returned for its locale, so every
        // per-locale project gets its own call; the loop stops at the first failure.
        for (DalverixProjectLocaleCredentials credentials : cloudConfig.getLocaleProjectConfigs()) {
            if (!validateConfig(response, cloudConfig.getForLocale(credentials.getLocale()))) return;
        }
    }

    /**
     * Returns true only if the client is created and the list call returns; a created client is
     * closed by try-with-resources. The specific catches map IllegalStateException to 400,
     * AuthenticationException to 401 and NotFoundException to 404. They must stay ahead of the
     * general catch, which sends 400 with the exception's own message.
     */
    private boolean validateConfig(@NotNull SlingHttpServletResponse response, DalverixCloudConfig cloudConfig) throws IOException {
        try (FileApiClient client = fileApiClientFactory.createClient(cloudConfig)) {
            // The returned list is discarded; the call is made only to see whether it throws.
            client.getFilesList(cloudConfig.getProjectId());
            return true;
        } catch (IllegalStateException e) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, DECRYPTION_ERROR);
            LOGGER.warn(ERROR_DURING_CHECKING_CONNECTION_FOR_DALVERIX_PROJECT + " {}: ", cloudConfig.getProjectId(), e);
        } catch (AuthenticationException e) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_UNAUTHORIZED, AUTHENTICATION_ERROR);
            LOGGER.warn(ERROR_DURING_CHECKING_CONNECTION_FOR_DALVERIX_PROJECT + " {}: ", cloudConfig.getProjectId(), e);
        } catch (NotFoundException e) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_NOT_FOUND, PROJECT_NOT_FOUND);
            LOGGER.warn(ERROR_DURING_CHECKING_CONNECTION_FOR_DALVERIX_PROJECT + " {}: ", cloudConfig.getProjectId(), e);
        } catch (Exception e) {
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            LOGGER.warn(ERROR_DURING_CHECKING_CONNECTION_FOR_DALVERIX_PROJECT + " {}: ", cloudConfig.getProjectId(), e);
        }
        return false;
    }

    private boolean existsCloudConfig(@Nonnull SlingHttpServletResponse response, String configPath, DalverixCloudConfig cloudConfig) throws IOException {
        if (cloudConfig == null) {
            // Example: for configPath "/conf/x" the message ends with "cloudConfig is abscent for
            // config path /conf/x".
            String errorMessage = String.format(ERROR_DURING_CHECKING_CONNECTION_FOR_DALVERIX_PROJECT + CLOUD_CONFIG_IS_ABSCENT_FOR_CONFIG_PATH + " %s", configPath);
            servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, errorMessage);
            LOGGER.warn(errorMessage);
            return false;
        }
        return true;
    }

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    protected void unbindCloudConfigLocator(CloudConfigLocator locator) {
        if (this.cloudConfigLocator == locator) {
            this.cloudConfigLocator = null;
        }
    }

    protected void bindFileApiClientFactory(FileApiClientFactory fileApiClientFactory) {
        this.fileApiClientFactory = fileApiClientFactory;
    }

    protected void unbindFileApiClientFactory(FileApiClientFactory factory) {
        if (this.fileApiClientFactory == factory) {
            this.fileApiClientFactory = null;
        }
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    /**
     * Each unbind clears its field only if it still holds the instance being removed.
     */
    protected void unbindServletUtils(ServletUtils utils) {
        if (this.servletUtils == utils) {
            this.servletUtils = null;
        }
    }
}
