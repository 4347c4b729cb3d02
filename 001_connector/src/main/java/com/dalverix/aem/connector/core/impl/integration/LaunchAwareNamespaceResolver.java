/*
 * Works out the namespace string for an upload request, which decides which uploaded strings share
 * translations. With unique strings on, assets and fragments use their file URI. Otherwise the
 * base is the resource's path mapped through resolvePath, or its title when it has no path. A "-"
 * and the target locale code are added unless strings are shared. resolvePath opens its own
 * service resource resolver on each call, follows a launch or DAM language copy to its target,
 * then looks for the adjacent copy in the source language.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.adobe.cq.wcm.launches.utils.LaunchUtils;
import com.day.cq.commons.Language;
import com.day.cq.wcm.api.LanguageManager;
import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;

@Service
@Component
public class LaunchAwareNamespaceResolver implements ResourceNamespaceResolver {

    /**
     * Matched case-insensitively anywhere in the path, not only as a prefix.
     */
    public static final String EXPERIENCE_FRAGMENTS_START_PATH = "/content/experience-fragments/";

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private LanguageManager languageManager;

    @Override
    public String resolveNamespace(TranslationUploadRequest request, boolean shouldShareStrings, boolean shouldUseUniqueStrings) throws DalverixException {
        DalverixFacade.Resource resource = request.getResource();
        // The URI returned here carries no locale suffix, even when sharing is off.
        if (shouldUseUniqueStrings && (isDamAsset(resource) || isContentFragment(resource) || isExperienceFragment(resource))) {
            return request.getFileUri();
        }

        Optional<String> path = resource.getPath();
        final String baseNamespacePath;
        if (path.isPresent()) {
            baseNamespacePath = resolvePath(path.get(), request.getAemSourceLocaleCode());
        } else {
            // A title-based namespace skips the launch and language-copy lookups.
            baseNamespacePath = resource.getTitle();
        }

        // For example, base "/content/site/en/page" and target "de" give
        // "/content/site/en/page-de". With sharing on, every target locale gets
        // "/content/site/en/page".
        return shouldShareStrings ? baseNamespacePath :
                baseNamespacePath + "-" + request.getDalverixTargetLocaleCode();
    }

    @Override
    public String resolvePath(String path, String aemSourceLanguageCode) throws DalverixException {
        try {
            // An empty authentication map asks for the bundle's service-user login, which throws
            // LoginException when no mapping exists.
            ResourceResolver resolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap());
            try {
                String targetPath = tryFindLaunchTargetPath(resolver, path);

                Optional<String> sourcePathIfExist = getSourcePathIfExist(resolver, targetPath, aemSourceLanguageCode);

                return sourcePathIfExist.orElse(targetPath);
            } finally {
                // Closed in finally, so the resolver is released even when a lookup throws.
                resolver.close();
            }
        } catch (LoginException e) {
            throw new DalverixException("Internal connector error: could not build namespace for a file", e);
        }
    }

    /**
     * A path that does not resolve to a resource is returned unchanged.
     */
    private String tryFindLaunchTargetPath(ResourceResolver resolver, String path) {
        Resource pathResource = resolver.getResource(path);
        if (pathResource != null) {

            // DAM assets take their target from a content property instead of the launch utility.
            if ("dam:Asset".equals(pathResource.getResourceType())) {
                return getDamAssetTargetResourcePath(pathResource);
            }

            return LaunchUtils.getTargetResourcePath(pathResource, null);
        }

        return path;
    }

    private Optional<String> getSourcePathIfExist(ResourceResolver resolver, String path, String aemSourceLanguageCode) {
        Map<Language, LanguageManager.Info> languageVersions = getLanguageVersions(resolver, path);

        // Compares language codes case-insensitively. When several entries match, the first in the
        // map's iteration order wins; with none, the caller falls back to the target path.
        return languageVersions.entrySet().stream()
                .filter(entry -> StringUtils.equalsIgnoreCase(aemSourceLanguageCode, entry.getKey().toString().toLowerCase()))
                .map(entry -> entry.getValue().getPath())
                .findFirst();
    }

    private Map<Language, LanguageManager.Info> getLanguageVersions(ResourceResolver resolver, String path) {
        Map<Language, LanguageManager.Info> languageInfo = languageManager.getAdjacentLanguageInfo(resolver, path);
        // A null result from the language manager is treated as having no language copies.
        return languageInfo != null ? languageInfo : Collections.emptyMap();
    }

    private String getDamAssetTargetResourcePath(Resource pathResource) {
        ValueMap content = pathResource.getChild("jcr:content").getValueMap();
        // Falls back to the asset's own path when the destination property is not set.
        return content.get("dam:destinationLanguageCopy", pathResource.getPath());
    }

    private static boolean isExperienceFragment(DalverixFacade.Resource resource) {
        return resource.getPath().isPresent() && StringUtils.containsIgnoreCase(resource.getPath().get(), EXPERIENCE_FRAGMENTS_START_PATH);
    }

    private static boolean isContentFragment(DalverixFacade.Resource resource) {
        return resource.getTranslationObjectType() == TranslationObjectType.CONTENTFRAGMENT;
    }

    private static boolean isDamAsset(DalverixFacade.Resource resource) {
        return resource.getTranslationObjectType() == TranslationObjectType.ASSET;
    }

    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        // Clears the reference only if it is the instance being removed, so a replacement bound
        // earlier is kept.
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindLanguageManager(final LanguageManager languageManager) {
        this.languageManager = languageManager;
    }

    protected void unbindLanguageManager(LanguageManager manager) {
        if (this.languageManager == manager) {
            this.languageManager = null;
        }
    }

}
