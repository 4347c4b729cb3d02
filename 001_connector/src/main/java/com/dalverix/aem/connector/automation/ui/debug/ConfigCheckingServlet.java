/*
 * Debug GET endpoint that loads the cloud configuration for a path and returns it as JSON. The
 * config found by the locator becomes a DTO with its project id, path and language mapping. The
 * DTO also holds one nested DTO per locale project config, each built from the per-locale view of
 * the same config. A missing config gives a 404, and any exception thrown during lookup or
 * conversion gives a 400 with its message.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.automation.ui.debug.dto.DalverixConfigDTO;
import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = {"/services/dalverix/debug/config"})
public class ConfigCheckingServlet extends DalverixBaseServlet {
    @Reference
    private CloudConfigLocator cloudConfigLocator;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        // This call comes before the try, so anything it throws is not turned into a 400 by the
        // catch below.
        String configPath = getMandatoryParameter(request, "path", "Mandatory config \"path\" parameter is missing");
        try {
            DalverixCloudConfig cloudConfig = cloudConfigLocator.getCloudConfig(configPath, DalverixCloudConfig.class);

            if (cloudConfig == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("Couldn't load config for path=\"%s\"", configPath));
                return;
            }

            DalverixConfigDTO configDTO = convert(cloudConfig);
            writeJson(response, configDTO);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    private DalverixConfigDTO convert(DalverixCloudConfig config) {
        return DalverixConfigDTO.builder()
                .projectId(config.getProjectId())
                .path(config.getPath())
                .mappings(config.getLanguageMapping())
                .subConfigs(config.getLocaleProjectConfigs()
                        .stream()
                        .map(cred -> convertSubconfig(config.getForLocale(cred.getLocale()), cred.getLocale()))
                        .collect(Collectors.toList()))
                .build();
    }

    // Builds a flat DTO with the locale set and no sub-configs, so the JSON output nests only one
    // level deep.
    private DalverixConfigDTO convertSubconfig(DalverixCloudConfig config, String locale) {
        return DalverixConfigDTO.builder()
                .locale(locale)
                .projectId(config.getProjectId())
                .path(config.getPath())
                .mappings(config.getLanguageMapping())
                .build();
    }

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    // Clears the reference only when the service being unbound is the one held, so a newer binding
    // survives a late unbind.
    protected void unbindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        if (this.cloudConfigLocator == cloudConfigLocator) {
            this.cloudConfigLocator = null;
        }
    }
}
