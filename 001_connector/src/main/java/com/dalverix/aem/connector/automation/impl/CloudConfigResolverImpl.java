/*
 * Picks the Dalverix Cloud Config variant that applies to a resource or path, starting from a base
 * config. A non-blank project UID wins outright. Otherwise the asset or page language-copy manager
 * detects the path's language, chosen by whether the path sits under the DAM root, and the base
 * config is narrowed to that locale. Both manager references are injected through the bind and
 * unbind methods.
 */
package com.dalverix.aem.connector.automation.impl;

import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.core.DalverixCloudConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

@Component
@Service
public class CloudConfigResolverImpl implements CloudConfigResolver {
    public static final String DAM_ROOT_FOLDER = "/content/dam";

    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;

    @Override
    public DalverixCloudConfig getConfigByResource(final DalverixCloudConfig config, final Resource resource, final String projectUid) {
        final String path = resource.getPath();
        return getConfigByPath(config, resource.getResourceResolver(), path, projectUid);
    }

    @Override
    public DalverixCloudConfig getConfigByPath(final DalverixCloudConfig config, final ResourceResolver resourceResolver, final String path, final String projectUid) {
        // A project UID takes precedence over any language found in the path; a null, empty or
        // whitespace-only UID falls through to locale detection.
        if (StringUtils.isNotBlank(projectUid)) {
            return config.getForProject(projectUid);
        } else {
            // The prefix test ignores case and needs no trailing slash, so "/CONTENT/DAM/a" and
            // "/content/dam-x" both go to the asset manager; a null path goes to the page manager.
            final LanguageCopyManager languageCopyManager = StringUtils.startsWithIgnoreCase(path, DAM_ROOT_FOLDER) ? assetLanguageCopyManager : pageLanguageCopyManager;
            final Language language = languageCopyManager.getLanguage(resourceResolver, path);
            // When the manager finds no language, the unchanged base config is returned.
            return language == null ? config : config.getForLocale(language.getCode());
        }
    }

    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    /**
     * Clears the field only if the departing service is the one currently held, so a newer binding
     * is not lost; the page manager unbind follows the same rule.
     */
    protected void unbindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        if (this.assetLanguageCopyManager == assetLanguageCopyManager) {
            this.assetLanguageCopyManager = null;
        }
    }

    protected void bindPageLanguageCopyManager(PageLanguageCopyManager pageLanguageCopyManager) {
        this.pageLanguageCopyManager = pageLanguageCopyManager;
    }

    protected void unbindPageLanguageCopyManager(PageLanguageCopyManager pageLanguageCopyManager) {
        if (this.pageLanguageCopyManager == pageLanguageCopyManager) {
            this.pageLanguageCopyManager = null;
        }
    }
}
