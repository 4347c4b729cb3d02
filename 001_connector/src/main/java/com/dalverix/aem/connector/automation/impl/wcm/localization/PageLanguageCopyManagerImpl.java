package com.dalverix.aem.connector.automation.impl.wcm.localization;

import com.day.cq.commons.LanguageUtil;
import com.day.cq.wcm.api.LanguageManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.LiveCopyManager;
import com.dalverix.aem.connector.automation.impl.OrderResolver;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.automation.ui.DalverixDialogConfiguration;
import com.dalverix.aem.connector.core.Predicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.jcr.Node;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi service that finds a page's copies in other language roots, resolves a page's language,
 * creates copies and lists subpage paths.
 */
@Component
@Service({PageLanguageCopyManager.class, LanguageCopyManager.class})
public class PageLanguageCopyManagerImpl extends LanguageCopyManagerImpl implements PageLanguageCopyManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PageLanguageCopyManagerImpl.class);

    @Reference
    private LanguageManager languageManager;

    @Reference
    private LiveCopyManager liveCopyManager;

    @Reference
    private OrderResolver orderResolver;

    @Reference
    private DalverixDialogConfiguration dalverixDialogConfiguration;

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterable<LanguageCopyManager.LanguageCopy> findLanguageCopies(final ResourceResolver resourceResolver, final String path) {
        // The respectContent setting picks which LanguageManager overload supplies the language
        // roots for the path.
        Collection<Resource> languageResourceRoots = dalverixDialogConfiguration.respectContent()
                ? languageManager.getLanguageRootResources(resourceResolver, path, true)
                : languageManager.getLanguageRootResources(resourceResolver, path);
        // Keeps only roots whose parent path matches the parent of the source's root. For example,
        // with the source under /content/site/en, /content/site/de stays and /content/other/fr is
        // dropped. If no root prefixes the path, the error is logged and the roots are left
        // unfiltered.
        if (dalverixDialogConfiguration.areLanguageRootSiblingsOnly()) {
            try {
                // The prefix test ignores case and compares raw strings, and the first match in
                // the collection's order wins.
                String sourceLanguageRoot = languageResourceRoots.stream().map(Resource::getPath).
                        filter(resourcePath -> StringUtils.startsWithIgnoreCase(path, resourcePath))
                        .findFirst().orElseThrow(() -> new LanguageCopyException("No language root for source page"));
                String sourceLanguageRootParent = StringUtils.substringBeforeLast(sourceLanguageRoot, "/");
                languageResourceRoots = languageResourceRoots.
                        stream().
                        filter(resource -> StringUtils.substringBeforeLast(resource.getPath(), "/")
                                .equals(sourceLanguageRootParent)
                        ).collect(Collectors.toList());
            } catch (LanguageCopyException ex) {
                LOGGER.error("Failed to omit language roots on different levels", ex);
            }
        }

        // The candidate roots pass through skipRootContentResource just as the page's own root
        // does in toLanguageCopy, so the path prefixes swapped there line up.
        languageResourceRoots = languageResourceRoots.stream().map(this::skipRootContentResource).collect(Collectors.toList());
        // Drops the entry whose copy path equals the source path, which is the source's own
        // language.
        return languageResourceRoots.stream().
                map(toLanguageCopy(resourceResolver, path)).
                filter(Predicates.not(equalBy(languageCopyPath(), path))).
                collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Language getLanguage(final ResourceResolver resourceResolver, final String path) {
        // Returns null when no language root is found or the found root does not exist.
        Resource languageRoot = dalverixDialogConfiguration.respectContent()
                ? languageManager.getLanguageRootResource(resourceResolver.resolve(path), true)
                : languageManager.getLanguageRootResource(resourceResolver.resolve(path));
        languageRoot = skipRootContentResource(languageRoot);

        if (languageRoot != null && !ResourceUtil.isNonExistingResource(languageRoot)) {
            return createFromLanguageRoot(languageRoot);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createLanguageCopy(
            final ResourceResolver resourceResolver,
            final String sourcePath,
            final String targetPath,
            final boolean isDeep) throws Exception {

        // When isDeep is false the page is copied shallow, without its children. A null beforeName
        // lets PageManager pick the position, and the position is corrected below.
        PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
        Resource sourcePage = resourceResolver.getResource(sourcePath);
        Resource targetPage = pageManager.copy(sourcePage, targetPath, null, !isDeep, false);

        // Detach the copy from its live relationship.
        this.liveCopyManager.endLiveRelationship(resourceResolver, targetPath);

        // Determine the parent of the target page.
        Resource targetParent = targetPage.getParent();
        // Ordering is applied only where the parent's node type allows ordered children.
        Node targetParentNode = targetParent.adaptTo(Node.class);

        // if the parent supports orderable children,
        // then order the page at the appropriate sibling position.
        if (targetParentNode.getPrimaryNodeType().hasOrderableChildNodes()) {
            String nextPageName = orderResolver.getNextPageName(sourcePage, targetPage);
            pageManager.order(targetPage, nextPageName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastModified(
            final ResourceResolver resourceResolver,
            final String path) {
        // Reads cq:lastModified as a Date.
        return getProperty(resourceResolver, path, Date.class, "cq:lastModified");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSubpagesPaths(
            final ResourceResolver resourceResolver,
            final String sourcePath,
            final Set<String> excludedSubpagesPaths) {

        // Walks the tree breadth-first, starting with sourcePath. An excluded source gives an
        // empty list. An excluded child is left out together with its whole subtree. For example,
        // with /a having children /a/b and /a/c, /a/b having child /a/b/d, and /a/c excluded, the
        // result is [/a, /a/b, /a/b/d].
        if (excludedSubpagesPaths.contains(sourcePath)) {
            return Collections.emptyList();
        }
        final PageManager pageManager = resourceResolver.adaptTo(PageManager.class);

        final List<String> childrenPaths = new ArrayList<>();
        childrenPaths.add(sourcePath);

        List<String> checkPaths = Collections.singletonList(sourcePath);

        while (!checkPaths.isEmpty()) {
            final List<String> newPaths = new ArrayList<>();

            for (final String checkPath : checkPaths) {
                Page sourcePage = pageManager.getPage(checkPath);
                final Iterator<Page> it = sourcePage.listChildren();
                while (it.hasNext()) {
                    final String newPath = it.next().getPath();
                    if (!excludedSubpagesPaths.contains(newPath)) {
                        newPaths.add(newPath);
                    }
                }
            }

            // The next level holds only the children just found, and the loop stops on a level
            // with no children.
            checkPaths = newPaths;
            childrenPaths.addAll(newPaths);
        }

        return childrenPaths;
    }

    /**
     * The source's own language root is resolved once and reused for every candidate root.
     */
    private Function<Resource, LanguageCopyManager.LanguageCopy> toLanguageCopy(final ResourceResolver resourceResolver, final String path) {

        final Resource pathResource = resourceResolver.resolve(path);

        final Resource thisLanguageRoot = skipRootContentResource(
                dalverixDialogConfiguration.respectContent()
                        ? languageManager.getLanguageRootResource(pathResource, true)
                        : languageManager.getLanguageRootResource(pathResource)
        );

        return languageRoot -> {

            // Swaps the source root for the candidate root. For example, /content/site/en/about
            // with roots /content/site/en and /content/site/de gives /content/site/de/about.
            final String languageCopyPath = path.replace(thisLanguageRoot.getPath(), languageRoot.getPath());
            final Language language = createFromLanguageRoot(languageRoot);
            // An entry is returned even when the copy does not exist, and exist records which case
            // applies.
            final boolean exist = resourceResolver.getResource(languageCopyPath) != null;
            final Date lastModified = getLastModified(resourceResolver, languageCopyPath);

            LanguageCopyManager.LanguageCopy languageCopy = new LanguageCopyManager.LanguageCopy(languageCopyPath, language, exist);

            languageCopy.setLastModified(lastModified);

            // The time the last translation was applied, from cq:lastTranslationUpdate.
            final Date lastTranslationUpdate = getProperty(resourceResolver,
                    languageCopyPath, Date.class, "cq:lastTranslationUpdate");

            languageCopy.setLastTranslationApplied(lastTranslationUpdate);

            return languageCopy;
        };
    }

    /**
     * When the locale and the node-name-based code name the same language, the code's spelling is
     * used. For example, locale "de_DE" with a root named "de-de" yields "de-de".
     */
    private Language createFromLanguageRoot(final Resource languageRoot) {
        String locale = getCqLanguage(languageRoot);
        // Prefer the node-name-based language code when it denotes the same language as the locale
        final String languageCode = getLanguageCode(languageManager, languageRoot);
        if (areLanguageCodesEqual(locale, languageCode)) {
            locale = languageCode;
        }
        return Language.create(locale, getLanguageDisplayName(languageRoot.getResourceResolver(), locale));
    }

    /**
     * Return true if language codes are equal, false otherwise.
     * <p>
     * There are two types of language code strings in use :<br>
     * <ul>
     *   <li>hyphen based, e.g. "en-US"</li>
     *   <li>localization/internationalization based, e.g. "en_US"</li>
     * </ul>
     * For the purposes of this method, these codes are the same, the difference being in the hyphen/underscore.
     * The comparison ignores case.
     *
     * @param lang1 the first language code
     * @param lang2 the second language code
     * @return true if the two language codes are the same
     *         false otherwise
     */
    private boolean areLanguageCodesEqual(final String lang1, final String lang2) {
        // Both arguments must be non-null, since replace is called on each.
        final String lang1WithHyphen = lang1.replace("_", "-");
        final String lang2WithHyphen = lang2.replace("_", "-");
        return lang1WithHyphen.equalsIgnoreCase(lang2WithHyphen);
    }

    /**
     * Return the language code for the given language root, in the following order:
     * <ol>
     * <li>jcr:language property, corresponding to a language set by either the developers or the user
     * <li>language root name if its value corresponds to a known language code
     * <li>language root name even if its value does not correspond to a known language code
     * </ol>
     *
     * @param languageManager the Language Manager
     * @param languageRoot the language root
     * @return the language code
     */
    private String getLanguageCode(final LanguageManager languageManager, final Resource languageRoot) {
        // The root name is used when no code is found or when it names the same language. A
        // differing jcr:language value is kept.
        String languageCode = getLanguageRootLocale(languageManager, languageRoot);
        String targetLanguageRootName = languageRoot.getName();
        // If no language can be determined, default to target sub folder name.
        if (languageCode == null || areLanguageCodesEqual(languageCode, targetLanguageRootName)) {
            languageCode = targetLanguageRootName;
        }
        return languageCode;
    }

    /**
     * Convenient method that searches and returns the locale based on the jcr:language property or the
     * folder name.
     *
     * @param languageManager the Language Manager
     * @param languageRoot   the language root at which the locale is requested
     * @return the locale String, or {@code null} if the given {@code languageRoot} is {@code null}
     * or no language can be determined
     * @see com.day.cq.commons.LanguageUtil#getLanguage(String)
     */
    private String getLanguageRootLocale(final LanguageManager languageManager, final Resource languageRoot) {
        // jcr:language is read only on a non-"/" resource whose jcr:content has cq:isLanguageRoot
        // set. An empty or unrecognised value logs a warning and falls back to the resource name.
        if (null == languageRoot) {
            return null;
        }
        // first try to get the locale from jcr:language directly if it exists
        if (!languageRoot.getPath().equals("/")) {
            final ValueMap props = languageRoot.adaptTo(ValueMap.class);
            if (props != null && props.get("jcr:content/cq:isLanguageRoot", false)) {
                final String iso =
                        props.get("jcr:content/jcr:language", "");
                com.day.cq.commons.Language language = iso.isEmpty() ? null : LanguageUtil.getLanguage(iso);
                if (language != null) {
                    // Locale.toString gives the underscore form, such as "en_US", while the name
                    // fallback returns the name as written.
                    return language.getLocale().toString();
                } else {
                    LOGGER.warn("Invalid iso code stored in {}: {}", languageRoot.getPath(), iso);
                }
            }
        }
        // then fall back on considering the resource name as the locale
        final com.day.cq.commons.Language language = LanguageUtil.getLanguage(languageRoot.getName());
        if (language != null) {
            return languageRoot.getName();
        } else {
            return null;
        }
    }

    /**
     * Each unbind clears the field only if it still holds the departing service, so a late unbind
     * cannot null out a newer binding.
     */
    protected void bindLanguageManager(final LanguageManager languageManager) {
        this.languageManager = languageManager;
    }

    protected void unbindLanguageManager(final LanguageManager languageManager) {
        if (this.languageManager == languageManager) {
            this.languageManager = null;
        }
    }

    protected void bindLiveCopyManager(final LiveCopyManager liveCopyManager) {
        this.liveCopyManager = liveCopyManager;
    }

    protected void unbindLiveCopyManager(final LiveCopyManager liveCopyManager) {
        if (this.liveCopyManager == liveCopyManager) {
            this.liveCopyManager = null;
        }
    }

    protected void bindOrderResolver(final OrderResolver orderResolver) {
        this.orderResolver = orderResolver;
    }

    protected void unbindOrderResolver(final OrderResolver orderResolver) {
        if (this.orderResolver == orderResolver) {
            this.orderResolver = null;
        }
    }

    protected void bindDalverixDialogConfiguration(final DalverixDialogConfiguration dalverixDialogConfiguration) {
        this.dalverixDialogConfiguration = dalverixDialogConfiguration;
    }

    protected void unbindDalverixDialogConfiguration(final DalverixDialogConfiguration dalverixDialogConfiguration) {
        if (this.dalverixDialogConfiguration == dalverixDialogConfiguration) {
            this.dalverixDialogConfiguration = null;
        }
    }
}
