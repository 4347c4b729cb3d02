/*
 * OSGi component that builds a RelatedAssetsManager for a path. It loads the translation rules
 * through TranslationRuleProvider, then builds a RelatedAssetsConfiguration from the page's cloud
 * config, which throws when none applies. It then hands the resolver, rules and configuration to
 * the manager.
 */
package com.dalverix.aem.connector.automation.impl.related;

import com.adobe.granite.translation.core.MachineTranslationUtil;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

@Service(RelatedAssetsFactory.class)
@Component
public class RelatedAssetsFactory {

    @Reference
    private MachineTranslationUtil machineTranslationUtil;

    public RelatedAssetsManager createManager(String path, ResourceResolver resourceResolver) throws RelatedAssetsException {
        TranslationRuleProvider translationRuleProvider = TranslationRuleProvider.initialize(resourceResolver);
        // machineTranslationUtil may be null here; create then adapts the resolver to obtain one.
        RelatedAssetsConfiguration relatedAssetsConfig = RelatedAssetsConfiguration.create(path, resourceResolver, machineTranslationUtil);
        return new RelatedAssetsManager(resourceResolver, translationRuleProvider, relatedAssetsConfig);
    }

    protected void bindMachineTranslationUtil(MachineTranslationUtil machineTranslationUtil) {
        this.machineTranslationUtil = machineTranslationUtil;
    }

    protected void unbindMachineTranslationUtil(MachineTranslationUtil util) {
        // Cleared only when the unbound instance is the held one, so a late unbind of an old
        // service does not remove a newer binding.
        if (machineTranslationUtil == util) {
            machineTranslationUtil = null;
        }
    }
}
