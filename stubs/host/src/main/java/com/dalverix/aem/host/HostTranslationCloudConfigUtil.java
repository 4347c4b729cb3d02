/**
 * Stand-in for AEM's TranslationCloudConfigUtil: finds the cloud config applied on a resource through the nearest
 * cq:conf (on the resource or its jcr:content, up the tree), under <conf>/settings/cloudconfigs/translation.
 */
package com.dalverix.aem.host;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.translation.core.TranslationCloudConfigUtil;
import java.util.Collections;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

public class HostTranslationCloudConfigUtil {

    /** The folder of the translation integration configs (MachineTranslationCloudConfig). */
    public static final String TRANSLATION_CFG = "translationcfg";

    private final ResourceResolverFactory factory;

    public HostTranslationCloudConfigUtil(ResourceResolverFactory factory) {
        this.factory = factory;
    }

    public static TranslationCloudConfigUtil create(ResourceResolverFactory factory) {
        return StandIn.of(TranslationCloudConfigUtil.class, new HostTranslationCloudConfigUtil(factory));
    }

    /** The conf path (cq:conf) that applies to the resource, or null. */
    public static String confPath(Resource resource) {
        for (Resource r = resource; r != null; r = r.getParent()) {
            String conf = r.getValueMap().get("cq:conf", String.class);
            Resource content = r.getChild("jcr:content");
            if (conf == null && content != null) {
                conf = content.getValueMap().get("cq:conf", String.class);
            }
            if (conf != null && !conf.isEmpty()) {
                return conf;
            }
        }
        return null;
    }

    public String getCloudConfigPathAppliedOnResource(Resource resource, Class<?> type) {
        if (MachineTranslationCloudConfig.class.equals(type)) {
            return getCloudConfigPathAppliedOnResource(resource, TRANSLATION_CFG);
        }
        String conf = resource == null ? null : confPath(resource);
        Resource folders = conf == null ? null : resource.getResourceResolver().getResource(conf + "/settings/cloudconfigs/translation");
        if (folders != null) {
            for (Resource folder : folders.getChildren()) {
                for (Resource config : folder.getChildren()) {
                    if (!"jcr:content".equals(config.getName()) && config.adaptTo(type) != null) {
                        return config.getPath();
                    }
                }
            }
        }
        return null;
    }

    public String getCloudConfigPathAppliedOnResource(Resource resource, String cloudServiceName) {
        String conf = resource == null ? null : confPath(resource);
        Resource folder = conf == null ? null
            : resource.getResourceResolver().getResource(conf + "/settings/cloudconfigs/translation/" + cloudServiceName);
        if (folder != null) {
            for (Resource config : folder.getChildren()) {
                if (!"jcr:content".equals(config.getName())) {
                    return config.getPath();
                }
            }
        }
        return null;
    }

    public Object getCloudConfigObjectFromPath(Class<?> type, String path) {
        try (ResourceResolver resolver = factory.getServiceResourceResolver(Collections.emptyMap())) {
            return getCloudConfigObjectFromPath(resolver.getResource("/"), type, path);
        } catch (LoginException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getCloudConfigObjectFromPath(Resource resource, Class<?> type, String path) {
        Resource config = path == null ? null : resource.getResourceResolver().getResource(path);
        return config == null ? null : config.adaptTo(type);
    }
}
