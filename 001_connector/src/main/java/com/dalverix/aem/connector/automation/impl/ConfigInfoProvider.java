/*
 * Builds a ConfigInfo for a content resource. It finds the Dalverix cloud configuration applied to
 * the resource, resolves that configuration against the same resource, and asks the project API
 * client for the project's details. The configuration path is cut back to the part before
 * "/settings", the project id is read from the configuration, and the name and source locale come
 * from the fetched details. The three collaborators arrive as OSGi references through the bind
 * methods, and getConfigInfo needs all of them bound when it runs.
 */
package com.dalverix.aem.connector.automation.impl;

import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;

@Service(ConfigInfoProvider.class)
@Component
public class ConfigInfoProvider {
    @Reference
    private ProjectApiClientFactory clientFactory;
    @Reference
    private CloudConfigLocator cloudConfigLocator;
    @Reference
    private CloudConfigResolver cloudConfigResolver;

    /**
     * Throws DalverixException when the project details cannot be fetched. The servlet turns that
     * into a ServletException.
     */
    public ConfigInfo getConfigInfo(Resource resource) throws DalverixException {
        // When no configuration applies, an IllegalStateException is thrown; it is neither of the
        // two exception types the servlet catches.
        DalverixCloudConfig config = cloudConfigLocator.getCloudConfigAppliedOnResource(resource, DalverixCloudConfig.class);
        if (config == null) {
            throw new IllegalStateException("No cloud configuration is applied on resource " + resource.getPath());
        }
        // The located config is handed back to the resolver together with the resource, and the
        // result replaces it, so the client, the path and the project id below all come from the
        // resolved config.
        config = cloudConfigResolver.getConfigByResource(config, resource, null);


        // Any DalverixException from building the client or from fetching the details leaves
        // getConfigInfo unhandled here, and the servlet deals with it.
        ProjectApiClient client = clientFactory.createClient(config);

        ProjectDetailsPTO projectDetailsPTO = client.getProjectDetails();

        // Example: "/conf/site/settings/cloudconfigs/dalverix" becomes "/conf/site". If the path
        // has no "/settings", it is returned whole.
        String confPath = StringUtils.substringBefore(config.getPath(), "/settings");

        // The first argument is the trimmed path from above, not the full config path.
        return new ConfigInfo(confPath, config.getProjectId(), projectDetailsPTO.getProjectName(), projectDetailsPTO.getSourceLocaleId());
    }

    protected void bindClientFactory(ProjectApiClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    protected void unbindClientFactory(ProjectApiClientFactory factory) {
        // The field is cleared only if the departing service is the one held, so a replacement
        // bound before this unbind stays in place.
        if (this.clientFactory == factory) {
            this.clientFactory = null;
        }
    }

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    protected void unbindCloudConfigLocator(CloudConfigLocator locator) {
        if (this.cloudConfigLocator == locator) {
            this.cloudConfigLocator = null;
        }
    }

    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    protected void unbindCloudConfigResolver(CloudConfigResolver resolver) {
        if (this.cloudConfigResolver == resolver) {
            this.cloudConfigResolver = null;
        }
    }
}
