/*
 * Handles the POST of the Dalverix cloud configuration form. It checks the target config resource
 * and turns the submitted parallel arrays of locale, project id, user identifier and token secret
 * into one main credential set and a list of per-locale sets. Each token secret is encrypted with
 * CryptoSupport, and everything is written onto the config's jcr:content node in one commit. Index
 * 0 of the arrays holds the main credentials; indexes from 1 onward are per-locale. Each failure
 * writes a form response fragment and returns before anything is saved.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.adobe.granite.crypto.CryptoSupport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.impl.config.DalverixProjectCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.jetbrains.annotations.Nullable;

@SlingServlet(paths = "/services/dalverix/cloud/config")
public class SaveCloudConfigServlet extends SlingAllMethodsServlet {

    /**
     * Locale POST form parameter name.
     */
    public static final String LOCALE_PARAMETER = "locale";

    /**
     * Project Id POST form parameter name.
     */
    public static final String PROJECT_ID_PARAMETER = "projectId";

    /**
     * User Identifier POST form parameter name.
     */
    public static final String USER_IDENTIFIER_PARAMETER = "userIdentifier";

    /**
     * Token Secret POST form parameter name.
     */
    public static final String TOKEN_SECRET_PARAMETER = "tokenSecret";

    /**
     * Configuration path POST form parameter name.
     */
    public static final String CONFIG_PATH_PARAMETER = "configPath";

    /**
     * Multi Config Property name
     */
    public static final String MULTI_CONFIG_PROPERTY_NAME = "multiLocaleConfig";

    /**
     * Serializes the per-locale credentials list; Gson instances are thread-safe, so one instance
     * serves all requests.
     */
    private Gson GSON = new GsonBuilder().create();

    /**
     * Form response pattern: status code, message and title.
     */
    public static final String RESPONSE_ERROR_FORMAT =
            "<div>"
                    + "  <div>"
                    + "  <div class=\"foundation-form-response-status-code\"></div>"
                    + "  <div>%s</div>"
                    + " </div> "
                    + "<div>"
                    + "  <div class=\"foundation-form-response-status-message\"></div>"
                    + "  <div>%s</div>"
                    + " </div> "
                    + "<div>"
                    + "  <div class=\"foundation-form-response-title\"></div>"
                    + "  <div>%s</div>"
                    + " </div>"
                    + "</div>";

    /**
     * Encrypts each token secret before it is stored.
     */
    @Reference
    private CryptoSupport cryptoSupport;

    /**
     * IOException from writing a response is wrapped in ServletException, while repository
     * failures during the save are answered with 500.
     */
    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException {
        try {
            String configPath = request.getParameter(CONFIG_PATH_PARAMETER);

            if (StringUtils.isEmpty(configPath)) {
                String error = formatErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "Configuration path was not specified");
                writeResponse(response, HttpServletResponse.SC_BAD_REQUEST, error);
                return;
            }

            ResourceResolver resourceResolver = request.getResourceResolver();
            Resource configResource = resourceResolver.getResource(configPath);

            // A missing resource and a resource without jcr:content give the same 404, because the
            // properties are written to jcr:content.
            Resource configContentResource = configResource == null ? null
                    : configResource.getChild("jcr:content");

            if (configContentResource == null) {
                String error = formatErrorResponse(HttpServletResponse.SC_NOT_FOUND, "Couldn't find configuration for saving");
                writeResponse(response, HttpServletResponse.SC_NOT_FOUND, error);
                return;
            }

            DalverixCloudConfig config = configResource.adaptTo(DalverixCloudConfig.class);
            if (config == null) {
                String error = formatErrorResponse(HttpServletResponse.SC_NOT_FOUND, "Configuration doesn't seem to be a Dalverix config");
                writeResponse(response, HttpServletResponse.SC_NOT_FOUND, error);
                return;
            }

            // A read-only config is answered with status 200, but the body is still the error
            // markup.
            if (config.isReadOnly()) {
                String error = formatErrorResponse(HttpServletResponse.SC_OK, "Configuration is readonly");
                writeResponse(response, HttpServletResponse.SC_OK, error);
                return;
            }

            String[] locales = request.getParameterValues(LOCALE_PARAMETER);
            String[] projectIds = request.getParameterValues(PROJECT_ID_PARAMETER);
            String[] userIdentifiers = request.getParameterValues(USER_IDENTIFIER_PARAMETER);
            String[] tokenSecrets = request.getParameterValues(TOKEN_SECRET_PARAMETER);

            // Each of the four parameters needs at least one value; the arrays do not have to be
            // the same length.
            if (locales == null || locales.length < 1 || projectIds == null || projectIds.length < 1 ||
                    userIdentifiers == null || userIdentifiers.length < 1 || tokenSecrets == null || tokenSecrets.length < 1) {
                String error = formatErrorResponse(HttpServletResponse.SC_BAD_REQUEST,
                        "You should specify one locale, project id, user identifier and token secret parameter");
                writeResponse(response, HttpServletResponse.SC_BAD_REQUEST, error);
                return;
            }

            // Index 0 is the main credential set. locales[0] is never read, and the main set is
            // stored with a null locale.
            String projectId = StringUtils.trim(projectIds[0]);
            String userIdentifier = StringUtils.trim(userIdentifiers[0]);
            String tokenSecret = StringUtils.trim(tokenSecrets[0]);
            // A null result means getProjectCredentials has already written the error response, so
            // doPost returns without writing again.
            DalverixProjectCredentials mainCredentials = getProjectCredentials(config, response, projectId, userIdentifier, tokenSecret, null);
            if (mainCredentials == null) {
                return;
            }

            // Only indexes present in all four arrays become per-locale entries. For example, 3
            // locales, 3 project ids, 2 user identifiers and 3 secrets give minLength 2, so only
            // index 1 is used and the rest are dropped.
            int minLength = Math.min(Math.min(locales.length, projectIds.length),
                    Math.min(userIdentifiers.length, tokenSecrets.length));

            List<DalverixProjectCredentials> credentialsList = new ArrayList<>();
            for (int i = 1; i < minLength; i++) {
                String credentialProjectId = StringUtils.trim(projectIds[i]);
                String credentialUserIdentifier = StringUtils.trim(userIdentifiers[i]);
                String credentialTokenSecret = StringUtils.trim(tokenSecrets[i]);
                String credentialLocale = StringUtils.trim(locales[i]);
                // A blank secret first falls back to the stored secret of the existing config for
                // that locale, if the project id and user identifier match it.
                // getProjectCredentials then tries the main config the same way.
                credentialTokenSecret = getTokenValue(credentialProjectId, credentialUserIdentifier, credentialTokenSecret,
                        config.getForLocale(credentialLocale));
                DalverixProjectCredentials credentials = getProjectCredentials(config, response, credentialProjectId,
                        credentialUserIdentifier, credentialTokenSecret, credentialLocale);
                // Any invalid entry aborts the whole save; no property has been written yet, so
                // the node stays unchanged.
                if (credentials == null) {
                    return;
                }
                credentialsList.add(credentials);
            }

            // Node properties are set only after every entry has passed validation and encryption.
            Node configContentNode = configContentResource.adaptTo(Node.class);

            try {
                // The JSON list replaces the previous multi-locale list entirely; with a single
                // value per parameter it is the empty list [].
                configContentNode.setProperty(MULTI_CONFIG_PROPERTY_NAME, GSON.toJson(credentialsList));
                configContentNode.setProperty(PROJECT_ID_PARAMETER, mainCredentials.getProjectId());
                configContentNode.setProperty(USER_IDENTIFIER_PARAMETER, mainCredentials.getUserIdentifier());
                configContentNode.setProperty(TOKEN_SECRET_PARAMETER, mainCredentials.getTokenSecret());
                // A single commit persists all four properties together.
                resourceResolver.commit();
            } catch (RepositoryException | PersistenceException ex) {
                String error = formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Repository error on saving configuration");
                writeResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
                return;
            }
        } catch (IOException ex) {
            throw new ServletException("General error on saving configuration", ex);
        }
    }

    /**
     * Returns null after writing a 400 or 500 response, and callers must stop on null. The
     * stored-secret fallback runs before the emptiness checks, so a blank secret that matches the
     * stored credentials passes.
     */
    private DalverixProjectCredentials getProjectCredentials(DalverixCloudConfig config, SlingHttpServletResponse response, String projectId,
            String userIdentifier, String tokenSecret, String locale) throws IOException {
        tokenSecret = getTokenValue(projectId, userIdentifier, tokenSecret, config);

        if (StringUtils.isEmpty(projectId)) {
            String error = formatErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "You should specify Project Id");
            writeResponse(response, HttpServletResponse.SC_BAD_REQUEST, error);
            return null;
        } else if (StringUtils.isEmpty(userIdentifier) || StringUtils.isEmpty(tokenSecret)) {
            String error = formatErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "You should specify credentials: user identifier and token secret");
            writeResponse(response, HttpServletResponse.SC_BAD_REQUEST, error);
            return null;
        }

        try {
            // Any exception from encryption is answered with 500, and no credentials are returned.
            tokenSecret = cryptoSupport.protect(tokenSecret);
        } catch (Exception ex) {
            String error = formatErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Couldn't encrypt token secret");
            writeResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
            return null;
        }
        return new DalverixProjectCredentials(projectId, userIdentifier, tokenSecret, locale);
    }

    @Nullable
    private String getTokenValue(String projectId, String userIdentifier, String tokenSecret, DalverixCredentials config) {
        if (config == null) {
            return tokenSecret;
        }
        if (StringUtils.isBlank(tokenSecret) && StringUtils.equals(projectId, config.getProjectId()) && StringUtils
                .equals(userIdentifier, config.getUserIdentifier())) {
            tokenSecret = config.getTokenSecret();
        }
        return tokenSecret;
    }

    /**
     * Fills the three placeholders with the status code, the message and the fixed title Error.
     */
    private String formatErrorResponse(int statusCode, String message) {
        return String.format(RESPONSE_ERROR_FORMAT, statusCode, message, "Error");
    }

    /**
     * Encoding and content type are set before getWriter, because the writer's encoding is fixed
     * once the writer is obtained.
     */
    private void writeResponse(SlingHttpServletResponse response, int statusCode, String body) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html");
        response.setStatus(statusCode);
        response.getWriter().write(body);
    }

    /**
     * unbind clears the field only when it still holds the departing service, so a newer binding
     * is kept.
     */
    protected void bindCryptoSupport(CryptoSupport cryptoSupport) {
        this.cryptoSupport = cryptoSupport;
    }

    protected void unbindCryptoSupport(CryptoSupport cryptoSupport) {
        if (this.cryptoSupport == cryptoSupport) {
            this.cryptoSupport = null;
        }
    }
}
