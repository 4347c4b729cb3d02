package com.dalverix.aem.connector.automation.impl.related;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.translation.core.MachineTranslationUtil;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Its cloud configuration is never null, because create refuses to build an instance without one.
 */
public class RelatedAssetsConfiguration {

    private MachineTranslationCloudConfig rootResourceMachineCloudConfig;

    private RelatedAssetsConfiguration(MachineTranslationCloudConfig rootResourceMachineCloudConfig) {
        this.rootResourceMachineCloudConfig = rootResourceMachineCloudConfig;
    }

    /**
     * Fetch related assets configuration
     * @param pagePath path of the root page
     * @param resourceResolver resource resolver used to read the page
     * @param machineTranslationUtil machine translation util implementation or null if should be obtained
     * from the resource resolver
     * @return configuration built from the cloud translation configuration applied to the page
     * @throws RelatedAssetsException if no cloud translation configuration is found for the page
     */
    public static RelatedAssetsConfiguration create(String pagePath, ResourceResolver resourceResolver,
                                                    MachineTranslationUtil machineTranslationUtil)
            throws RelatedAssetsException {
        // This may be null if nothing exists at the path; it is passed on unchanged.
        Resource pageResource = resourceResolver.getResource(pagePath);

        // The injected util is used when present; otherwise it is obtained from the resolver.
        final MachineTranslationUtil mtu = machineTranslationUtil != null
            ? machineTranslationUtil
            : resourceResolver.adaptTo(MachineTranslationUtil.class);

        final MachineTranslationCloudConfig rootResourceMachineCloudConfig = RelatedAssetUtils.getMachineCloudConfigFromResource(mtu, pageResource);

        // Creation fails here because the helper checks treat a null configuration as allowing
        // everything.
        if (rootResourceMachineCloudConfig == null) {
            throw new RelatedAssetsException(String
                    .format("Couldn't find cloud translation configuration for path=\"%s\"", pagePath));
        }

        return new RelatedAssetsConfiguration(rootResourceMachineCloudConfig);
    }

    public boolean checkAssets() {
        return RelatedAssetUtils.isAddAssetAllowedByCloudConfig(rootResourceMachineCloudConfig);
    }

    public boolean checkForEmbeddedAssets() {
        return RelatedAssetUtils.isAddEmbeddedAssetsAllowedByConfig(rootResourceMachineCloudConfig);
    }

    public boolean isTranslateAssociatedContentForAssets() {
        return rootResourceMachineCloudConfig.isTranslateAssociatedContentForAssets();
    }

    public boolean isTranslateInlineMediaAssets() {
        return rootResourceMachineCloudConfig.isTranslateInlineMediaAssets();
    }
}
