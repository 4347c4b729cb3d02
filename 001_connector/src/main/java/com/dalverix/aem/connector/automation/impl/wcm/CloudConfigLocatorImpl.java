/*
 * Finds and loads translation cloud configurations for repository resources.
 * getCloudConfigAppliedOnResource asks TranslationCloudConfigUtil for the config path applied on a
 * resource. When the requested class is DalverixCloudConfig and nothing is applied, it falls back
 * to a "dalverix-translation" folder beside the machine translation config. It then hands the path
 * to getCloudConfig, which adapts the resolved resource through a short-lived service resolver.
 * isCloudConfigOverridden separately reports whether a page's own content node sets a
 * configuration.
 */
package com.dalverix.aem.connector.automation.impl.wcm;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.translation.core.TranslationCloudConfigUtil;
import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class CloudConfigLocatorImpl implements CloudConfigLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudConfigLocatorImpl.class);
    public static final String CQ_CONF_PROPERTY_NAME = "cq:conf";
    public static final String CQ_CLOUD_SERVICE_CONF_PROPERTY_NAME = "cq:cloudserviceconfigs";

    @Reference
    private TranslationCloudConfigUtil translationCloudConfigUtil;

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCloudConfigAppliedOnResource(Resource resource, Class<T> cloudConfigClass) {
        // A null or non-existing resource is rejected with an exception rather than answered with
        // null.
        if (resource == null || ResourceUtil.isNonExistingResource(resource)) {
            throw new IllegalArgumentException("Couldn't locate Dalverix Cloud Config for missed resource");
        }
        String cloudConfigPath = translationCloudConfigUtil.getCloudConfigPathAppliedOnResource(resource, cloudConfigClass);
        // The fallback lookup applies only to DalverixCloudConfig. Every other config class gets
        // null when nothing is applied directly on the resource.
        if (StringUtils.isEmpty(cloudConfigPath)  && DalverixCloudConfig.class.equals(cloudConfigClass)) {
            cloudConfigPath = getCloudConfigPath(resource);
        }
        return getCloudConfig(cloudConfigPath, cloudConfigClass);
    }

    @Override
    public <T> T getCloudConfig(String cloudConfigPath, Class<T> cloudConfigClass) {
        ResourceResolver resourceResolver = null;
        try {
            // A null path returns null before any login, so an unsuccessful fallback lookup opens
            // no resolver.
            if (cloudConfigPath == null) {
                return null;
            }
            // A service resolver with an empty authentication map is opened per call and closed in
            // the finally block while still live, on both the success and the login-failure path.
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.<String, Object>emptyMap());
            Resource configResource = resourceResolver.resolve(cloudConfigPath);
            return configResource.adaptTo(cloudConfigClass);
        } catch (LoginException ex) {
            // Login failure is logged and reported as null, the same result callers get when no
            // config is found.
            LOGGER.error("Couldn't login for a new resource resolver", ex);
            return null;
        } finally {
            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    @Override
    public boolean isCloudConfigOverridden(Resource resource) {
        // Overrides are read from the page's jcr:content child; a resource without that child
        // counts as not overridden.
        Resource content = resource.getChild("jcr:content");
         if (content != null) {
            // Either property with a non-empty value is enough; for example, cq:conf set and
            // cq:cloudserviceconfigs absent still gives true.
            return StringUtils.isNotEmpty(ResourceUtil.getValueMap(content).get(CQ_CONF_PROPERTY_NAME, String.class)) ||
                    StringUtils.isNotEmpty(ResourceUtil.getValueMap(content).get(CQ_CLOUD_SERVICE_CONF_PROPERTY_NAME, String.class));
         } else {
             return false;
         }
    }

    /**
     * Returns the path of the first child of the "dalverix-translation" folder that is not
     * jcr:content, in the order the resolver lists children. It returns null when there is no
     * machine translation path, the path lacks "translationcfg", the folder is missing or the
     * folder holds only jcr:content.
     */
    private String getCloudConfigPath(Resource pageResource){
        String machineTranslationCloudConfigPath = translationCloudConfigUtil.getCloudConfigPathAppliedOnResource(pageResource,
            MachineTranslationCloudConfig.class);
        // Example: "/conf/site/translationcfg/x" cuts at the first "translationcfg" to
        // "/conf/site/", so the lookup goes to "/conf/site/dalverix-translation".
        if (!StringUtils.isEmpty(machineTranslationCloudConfigPath) && machineTranslationCloudConfigPath.contains("translationcfg")) {
            String translationCloudConfigDirPath = machineTranslationCloudConfigPath.substring(0, machineTranslationCloudConfigPath.indexOf("translationcfg"));
            Resource resource = pageResource.getResourceResolver().getResource(translationCloudConfigDirPath + "dalverix-translation");
            if (resource == null) {
                return null;
            }

            for (Resource child : resource.getChildren()) {
                if (!child.getName().equals("jcr:content")) {
                    return child.getPath();
                }
            }

            return null;
        }
        return null;
    }

    protected void bindTranslationCloudConfigUtil(TranslationCloudConfigUtil translationCloudConfigUtil) {
        this.translationCloudConfigUtil = translationCloudConfigUtil;
    }

    /**
     * Clears the field only when the departing service is the one held, so a late unbind for a
     * replaced instance leaves a newer binding in place.
     */
    protected void unbindTranslationCloudConfigUtil(TranslationCloudConfigUtil util) {
        if (this.translationCloudConfigUtil == util) {
            this.translationCloudConfigUtil = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    /**
     * Same identity check as the translation util unbind.
     */
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }
}
