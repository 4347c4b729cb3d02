/*
 * Checks, before translation, that each existing language copy of a content path that is chosen
 * for the requested target locales is bound to the same Dalverix project as the source. validate
 * gets the source's cloud config through ServletUtils and narrows it to one project, either by uid
 * or by source locale. It then walks the filtered copies from the asset or page
 * LanguageCopyManager and compares project ids. getExistingContentPath maps a copy that does not
 * exist yet to its nearest existing ancestor. checkLegacyCloudConfigUsage, when the dialog
 * configuration enables it, rejects the source and each checked target if any ancestor has a
 * translation cloud service config.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixDialogConfiguration;
import com.dalverix.aem.connector.automation.ui.DalverixValidationException;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;

/**
 * Checks that each existing language copy of a content path resolves to the same Dalverix project
 * as the source content. Any mismatch, legacy translation config or missing source language throws
 * DalverixValidationException.
 */
@Service
@Component
public class CloudConfigMatchValidatorImpl implements CloudConfigMatchValidator {

    /**
     * Paths that start with this prefix, ignoring case, go to the asset language copy manager; all
     * other paths go to the page manager.
     */
    public static final String ASSET_ROOT_FOLDER = "/content/dam";

    /**
     * validate returns at once for paths under this prefix, so forms content is never checked.
     */
    public static final String FORMS_ROOT_FOLDER = "/content/forms";

    /**
     * Formatted with the language copy path as the copy manager computed it, not with the existing
     * ancestor that was actually compared.
     */
    public static final String VALIDATION_ERROR_MESSAGE = "Dalverix project configuration for target content '%s' doesn't match to "
            + "project configuration for current content";

    /**
     * Formatted with the level whose jcr:content holds the matching property, which can be an
     * ancestor above the checked path.
     */
    public static final String VALIDATION_LEGACY_CLOUD_CONFIG_ERROR_MESSAGE = "Content '%s' has legacy translation cloud configuration";

    public static final String VALIDATION_NO_LANGUAGE_ASSIGNED_EXCEPTION = "There is no language assigned to '%s' content";

    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;

    @Reference
    private ServletUtils servletUtils;

    @Reference
    private DalverixDialogConfiguration dalverixDialogConfiguration;

    @Override
    public void validate(ResourceResolver resourceResolver, String path, Set<String> targetLocaleCodes, String projectUid) throws DalverixException {
        // Forms content is accepted before the cloud config is even looked up.
        if (StringUtils.startsWithIgnoreCase(path, FORMS_ROOT_FOLDER)) {
            return;
        }
        // Content without a Dalverix cloud config is not validated at all.
        DalverixCloudConfig cloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, DalverixCloudConfig.class);
        if (cloudConfig == null) {
            return;
        }

        // The source is checked before the copies are listed, so a legacy config on the source
        // fails even when no language copies exist.
        if (dalverixDialogConfiguration.isLegacyConfigValidationEnabled()) {
            checkLegacyCloudConfigUsage(resourceResolver, path);
        }

        LanguageCopyManager languageCopyManager = StringUtils.startsWithIgnoreCase(path, ASSET_ROOT_FOLDER) ? assetLanguageCopyManager
                : pageLanguageCopyManager;

        // Copy language codes are lowercased before the lookup, so targetLocaleCodes must already
        // hold lowercase codes; the servlet in this package lowercases them. An empty set filters
        // out every copy, which leaves only the source checks.
        List<LanguageCopyManager.LanguageCopy> languageCopies = StreamSupport.stream(languageCopyManager.findLanguageCopies(resourceResolver, path).spliterator(), false)
                .filter(languageCopy -> targetLocaleCodes.contains(languageCopy.getLanguage().getCode().toLowerCase()))
                .collect(Collectors.toList());

        // A null language means the path has no language assigned, and the whole validation fails
        // even if no copies were selected.
        Language sourceLanguage = languageCopyManager.getLanguage(resourceResolver, path);
        if (sourceLanguage == null) {
            throw new DalverixValidationException(String.format(VALIDATION_NO_LANGUAGE_ASSIGNED_EXCEPTION, path));
        }
        String sourceLanguageCode = sourceLanguage.getCode();

        // A non-blank projectUid picks that project's config; otherwise the config for the source
        // language is used. Each target below is narrowed by the same rule, so both sides are
        // selected the same way.
        cloudConfig = StringUtils.isNotBlank(projectUid) ? cloudConfig.getForProject(projectUid)
                : cloudConfig.getForLocale(sourceLanguageCode);

        for (LanguageCopyManager.LanguageCopy languageCopy : languageCopies) {
            // A missing copy resolves to its nearest existing ancestor. For example, copy
            // /content/site/fr/news with only /content/site/fr present gives /content/site/fr. A
            // blank result means nothing on that path exists, and the copy is skipped.
            String existingPath = getExistingContentPath(resourceResolver, languageCopy.getPath());
            if (StringUtils.isBlank(existingPath)) {
                continue;
            }

            if (dalverixDialogConfiguration.isLegacyConfigValidationEnabled()) {
                checkLegacyCloudConfigUsage(resourceResolver, existingPath);
            }

            // The target doesn't exist yet and the source overrides its cloud config, so there is nothing to compare.
            if (!StringUtils.equalsIgnoreCase(existingPath, languageCopy.getPath()) && servletUtils.isCloudConfigOverridden(resourceResolver, path)) {
                continue;
            }

            // The config is looked up at the existing path, so for a copy not yet created it is
            // the ancestor's config that has to match.
            DalverixCloudConfig targetCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, existingPath, DalverixCloudConfig.class);

            if (targetCloudConfig != null) {
                // Narrowed with the source language code, not the copy's own language, so both
                // configs go through the same locale selection.
                targetCloudConfig = StringUtils.isNotBlank(projectUid) ? targetCloudConfig.getForProject(projectUid)
                        : targetCloudConfig.getForLocale(sourceLanguageCode);
            }

            // A target with no config counts as a mismatch, and the first failing copy ends the
            // loop with an exception.
            if (targetCloudConfig == null || !StringUtils.equals(targetCloudConfig.getProjectId(), cloudConfig.getProjectId())) {
                throw new DalverixValidationException(String.format(VALIDATION_ERROR_MESSAGE, languageCopy.getPath()));
            }
        }
    }

    /**
     * Walks up one segment at a time until a resource exists: /a/b/c, then /a/b, then /a, then the
     * empty string, where the blank check ends the loop. A path that does not start with a slash
     * returns null at once.
     */
    private String getExistingContentPath(ResourceResolver resourceResolver, String path) {
        if (!StringUtils.startsWith(path, "/")) {
            return null;
        }
        String resourcePath = path;
        Resource targetResource = resourceResolver.getResource(resourcePath);
        while (targetResource == null && StringUtils.isNotBlank(resourcePath)) {
            resourcePath = StringUtils.substringBeforeLast(resourcePath, "/");
            targetResource = resourceResolver.getResource(resourcePath);
        }
        return targetResource == null ? null : targetResource.getPath();
    }

    /**
     * Checks the resource and every ancestor up to the root, reading cq:cloudserviceconfigs from
     * each jcr:content child. The first value that contains "translation" in any letter case
     * throws. A path that does not resolve passes, and so does a level without jcr:content.
     */
    private void checkLegacyCloudConfigUsage(ResourceResolver resourceResolver, String path) throws DalverixValidationException {
        Resource resource = resourceResolver.getResource(path);
        while (resource != null) {
            Resource content = resource.getChild("jcr:content");
            ValueMap contentProperties = ResourceUtil.getValueMap(content);
            Stream<String> cloudServiceConfProperty = contentProperties.containsKey("cq:cloudserviceconfigs") ?
                    Arrays.stream(contentProperties.get("cq:cloudserviceconfigs", String[].class)) :
                    Stream.empty();
            if (content != null && cloudServiceConfProperty.anyMatch(
                    property -> property.toLowerCase().contains("translation"))) {
                throw new DalverixValidationException(String.format(VALIDATION_LEGACY_CLOUD_CONFIG_ERROR_MESSAGE, resource.getPath()));
            }
            resource = resource.getParent();
        }
    }

    /**
     * Each bind and unbind pair sets an OSGi reference. unbind clears the field only when it still
     * holds the service being removed, so a late unbind that follows a rebind keeps the newer
     * service.
     */
    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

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

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

    protected void bindDalverixDialogConfiguration(DalverixDialogConfiguration dalverixDialogConfiguration) {
        this.dalverixDialogConfiguration = dalverixDialogConfiguration;
    }

    protected void unbindDalverixDialogConfiguration(DalverixDialogConfiguration dalverixDialogConfiguration) {
        if (this.dalverixDialogConfiguration == dalverixDialogConfiguration) {
            this.dalverixDialogConfiguration = null;
        }
    }
}
