/*
 * Finds, describes and creates language copies of DAM assets, and expands payload paths into asset
 * lists. findLanguageCopies takes the DAM language roots for a path and can keep only roots that
 * share the source root's parent. It maps each remaining root to a LanguageCopy by swapping the
 * source root prefix in the path and reading dates from the target. createLanguageCopy and
 * getAssetsUnderPaths open and close their own service resolver, while the other methods use the
 * caller's resolver. Property, display-name and root-content helpers come from
 * LanguageCopyManagerImpl.
 */
package com.dalverix.aem.connector.automation.impl.wcm.localization;

import com.adobe.granite.workflow.WorkflowException;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.dam.commons.util.DamLanguageUtil;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.cq.wcm.api.PageManagerFactory;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.ui.DalverixDialogConfiguration;
import com.dalverix.aem.connector.core.Predicates;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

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

@Service(AssetLanguageCopyManager.class)
@Component
public class AssetLanguageCopyManagerImpl extends LanguageCopyManagerImpl implements AssetLanguageCopyManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetLanguageCopyManagerImpl.class);
    /**
     * Caps how many existing resources getAssetsUnderPaths processes, counting assets and folders
     * alike, before it returns what it has gathered.
     */
    private static final int DESCENDANTS_ASSETS_COUNT_THRESHOLD = 100;

    @Reference
    private PageManagerFactory pageManagerFactory;

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private DalverixDialogConfiguration dalverixDialogConfiguration;

    @Override
    public Iterable<LanguageCopyManager.LanguageCopy> findLanguageCopies(ResourceResolver resourceResolver, String path)
    {
        Collection<Resource> languageRoots = DamLanguageUtil.getLanguageRoots(resourceResolver, path);

        // The source root is the first root, in list order, whose path is a case-insensitive
        // prefix of the asset path. For example, "/content/dam/site/en/img.png" has source root
        // "/content/dam/site/en" with parent "/content/dam/site", so "/content/dam/site/fr" stays
        // and "/content/dam/other/de" is dropped.
        if (dalverixDialogConfiguration.areLanguageRootSiblingsOnly()) {
            try {
                String sourceLanguageRoot = languageRoots.stream()
                    .map(Resource::getPath)
                    .filter(resourcePath -> StringUtils.startsWithIgnoreCase(path, resourcePath))
                    .findFirst()
                    .orElseThrow(() -> new LanguageCopyException("No language root for source asset"));
                String sourceLanguageRootParent = StringUtils.substringBeforeLast(sourceLanguageRoot, "/");

                languageRoots = languageRoots.stream()
                    .filter(resource ->
                        StringUtils.substringBeforeLast(resource.getPath(), "/").equals(sourceLanguageRootParent))
                    .collect(Collectors.toList());
            } catch (LanguageCopyException ex) {
                // When no root matches the asset path, the error is logged and every language root
                // is kept.
                LOGGER.error("Failed to omit language roots on different levels", ex);
            }
        }

        languageRoots = languageRoots.stream()
            .map(this::skipRootContentResource)
            .collect(Collectors.toList());

        // The copy whose path equals the input path, which is the source asset itself, is removed
        // from the result.
        return languageRoots.stream()
            .map(toLanguageCopy(resourceResolver, path))
            .filter(Predicates.not(equalBy(languageCopyPath(), path))) // skip the same asset
            .collect(Collectors.toList());
    }

    @Override
    public Language getLanguage(ResourceResolver resourceResolver, String path)
    {
        // The language code is the last segment of the language root; "/content/dam/site/de/x.png"
        // gives root "/content/dam/site/de" and code "de". A path outside any language root yields
        // null.
        String thisLanguageRoot = LanguageUtil.getLanguageRoot(path);
        if (StringUtils.isBlank(thisLanguageRoot)) {
            return null;
        }

        return createFromLanguageRoot(resourceResolver, StringUtils.substringAfterLast(thisLanguageRoot, "/"));
    }

    @Override
    public void createLanguageCopy(String sourcePath, List<String> targetLanguages) throws Exception
    {
        ResourceResolver resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap());
        try {
            List<String> createdCopies =
                    DamLanguageUtil.createLanguageCopyWithAssetRelations(resourceResolver, pageManagerFactory,
                            sourcePath, targetLanguages.toArray(new String[] {}));

            // The session is saved only when the utility reports one created copy per requested
            // language. Any other count, or a null list, throws WorkflowException before the save,
            // and the finally block still closes the resolver.
            if (createdCopies != null && createdCopies.size() == targetLanguages.size()) {
                Session session = resourceResolver.adaptTo(Session.class);
                session.save();
            } else {
                throw new WorkflowException("Error while creating language copy with asset relations for assets: " + sourcePath + ".");
            }
        } finally {
            if (resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    @Override
    public Date getLastModified(ResourceResolver resourceResolver, String path)
    {
        return getProperty(resourceResolver, path, Date.class, "jcr:lastModified");
    }

    @Override
    public List<String> getAssetsUnderPaths(List<String> payloadPaths) throws DalverixException {
        List<String> payloads = new ArrayList<>();
        ArrayDeque<String> uncheckedPayloadPaths = new ArrayDeque<>(payloadPaths);
        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap());

            int assetCount = 0;
            while (!uncheckedPayloadPaths.isEmpty()) {
                // Once 100 resources have been processed, the partial list is returned with a
                // warning.
                if (assetCount >= DESCENDANTS_ASSETS_COUNT_THRESHOLD) {
                    LOGGER.warn("Search of child/descendant assets exceeds the limit in \"{}\" items.", DESCENDANTS_ASSETS_COUNT_THRESHOLD);
                    return payloads;
                }

                String path = uncheckedPayloadPaths.poll();
                Resource payloadResource = resourceResolver.getResource(path);
                if (payloadResource == null || ResourceUtil.isNonExistingResource(payloadResource)) {
                    continue;
                }
                // Folders are expanded when the dialog option is on, or otherwise only while the
                // processed count is below the number of payload paths. With the option off and
                // payloads "/a" and "/b" both folders, "/a" (count 0) and "/b" (count 1) are
                // expanded. Their child folders, reached at count 2 or more, are not expanded, so
                // only direct child assets are collected.
                boolean shouldCheckFolder = dalverixDialogConfiguration.isCheckDamFolderDescendantsOption() || assetCount < payloadPaths.size();

                if (DamUtil.isAsset(payloadResource)) {
                    payloads.add(payloadResource.getPath());
                } else if (shouldCheckFolder && isFolder(payloadResource)) {
                    for (Resource childResource : payloadResource.getChildren()) {
                        uncheckedPayloadPaths.add(childResource.getPath());
                    }
                }
                assetCount++;
            }
        } catch (LoginException e) {
            // Login failure is rethrown as DalverixException instead of returning an empty list.
            throw new DalverixException("Couldn't login into repository.", e);
        } finally {
            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }

        return payloads;
    }

    /**
     * The source language root is computed once per call and reused for every target root the
     * function is applied to.
     */
    private Function<Resource, LanguageCopyManager.LanguageCopy> toLanguageCopy(ResourceResolver resourceResolver, String path)
    {
        String thisLanguageRootPath = LanguageUtil.getLanguageRoot(path);

        return languageRoot -> {
            // String.replace swaps every occurrence of the source root;
            // "/content/dam/site/en/img.png" with target "/content/dam/site/fr" gives
            // "/content/dam/site/fr/img.png". A copy is built even when that path doesn't exist,
            // with exist set to false.
            String languageCopyPath = path.replace(thisLanguageRootPath, languageRoot.getPath());
            Language language = createFromLanguageRoot(resourceResolver, languageRoot.getName());
            boolean exist = resourceResolver.getResource(languageCopyPath) != null;

            Date lastModified = getLastModified(resourceResolver, languageCopyPath);
            LanguageCopyManager.LanguageCopy languageCopy = new LanguageCopyManager.LanguageCopy(languageCopyPath, language, exist);
            languageCopy.setLastModified(lastModified);

            // Prefers cq:lastTranslationDone and falls back to cq:lastTranslationUpdate, so the
            // date stays null only when both are missing.
            Date lastTranslationApplied = getProperty(resourceResolver, languageCopyPath, Date.class, "cq:lastTranslationDone");
            if (lastTranslationApplied == null) {
                lastTranslationApplied = getProperty(resourceResolver, languageCopyPath, Date.class, "cq:lastTranslationUpdate");
            }

            languageCopy.setLastTranslationApplied(lastTranslationApplied);

            return languageCopy;
        };
    }

    private Language createFromLanguageRoot(ResourceResolver resourceResolver, String languageRootName)
    {
        return Language.create(languageRootName, getLanguageDisplayName(resourceResolver, languageRootName));
    }

    private static boolean isFolder(Resource resource) {
        // A resource that doesn't adapt to a JCR node, or whose type check throws, is treated as
        // not a folder and is never expanded.
        Node node = resource.adaptTo(Node.class);
        try {
            return node != null && node.isNodeType("nt:folder");
        } catch (RepositoryException e) {
            return false;
        }
    }

    protected void bindPageManagerFactory(PageManagerFactory pageManagerFactory) {
        this.pageManagerFactory = pageManagerFactory;
    }

    /**
     * Each unbind clears its field only when the departing service is the one held, so a late
     * unbind can't wipe a newer binding.
     */
    protected void unbindPageManagerFactory(PageManagerFactory factory) {
        if (this.pageManagerFactory == factory) {
            this.pageManagerFactory = null;
        }
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindDalverixDialogConfiguration(DalverixDialogConfiguration dalverixDialogConfiguration) {
        this.dalverixDialogConfiguration = dalverixDialogConfiguration;
    }

    protected void unbindDalverixDialogConfiguration(DalverixDialogConfiguration configuration) {
        if (this.dalverixDialogConfiguration == configuration) {
            this.dalverixDialogConfiguration = null;
        }
    }
}
