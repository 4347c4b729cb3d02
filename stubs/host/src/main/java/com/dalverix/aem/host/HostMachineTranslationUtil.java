/**
 * Stand-in for AEM's MachineTranslationUtil: the translation integration config applied on a resource is the page
 * under <conf>/settings/cloudconfigs/translation/translationcfg; its jcr:content properties are read by getter name.
 */
package com.dalverix.aem.host;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.translation.core.MachineTranslationUtil;
import org.apache.sling.api.resource.Resource;

public class HostMachineTranslationUtil {

    public static MachineTranslationUtil create() {
        return StandIn.of(MachineTranslationUtil.class, new HostMachineTranslationUtil());
    }

    /** The config of a translationcfg page (or its jcr:content), or null for any other resource. */
    public static MachineTranslationCloudConfig adapt(Resource config) {
        Resource page = "jcr:content".equals(config.getName()) ? config.getParent() : config;
        Resource content = page == null ? null : page.getChild("jcr:content");
        if (content == null || page.getParent() == null || !HostTranslationCloudConfigUtil.TRANSLATION_CFG.equals(page.getParent().getName())) {
            return null;
        }
        return ValueMapProxy.of(MachineTranslationCloudConfig.class, content.getValueMap());
    }

    public boolean isMachineTranslationConfiguration(Resource resource) {
        return adapt(resource) != null;
    }

    public MachineTranslationCloudConfig getAppliedMachineTranslationCloudConfigs(Resource resource) {
        String path = new HostTranslationCloudConfigUtil(null).getCloudConfigPathAppliedOnResource(resource, HostTranslationCloudConfigUtil.TRANSLATION_CFG);
        Resource config = path == null ? null : resource.getResourceResolver().getResource(path);
        return config == null ? null : adapt(config);
    }
}
