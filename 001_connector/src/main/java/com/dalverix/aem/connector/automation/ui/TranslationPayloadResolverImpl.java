package com.dalverix.aem.connector.automation.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
    service = {TranslationPayloadResolver.class}
)
public class TranslationPayloadResolverImpl implements TranslationPayloadResolver {

    static final String XF_RESOURCE_TYPE = "cq/experience-fragments/components/experiencefragment";
    static final String NO_XF_MESSAGE = "No Experience Fragments found under the selected folder(s)";
    static final String LIMIT_MESSAGE_FORMAT = "The selected folder(s) contain more than %d Experience Fragments, the limit";

    private static final String JCR_PRIMARY_TYPE = "jcr:primaryType";
    private static final String JCR_CONTENT = "jcr:content";
    private static final String SLING_RESOURCE_TYPE = "sling:resourceType";
    private static final String PAGE_TYPE = "cq:Page";
    /** Node types treated as folders. */
    private static final Collection<String> FOLDER_TYPES = Arrays.asList("sling:Folder", "sling:OrderedFolder", "nt:folder");

    @Reference
    private DalverixDialogConfiguration dialogConfiguration;

    @Override
    public List<String> resolvePaths(final ResourceResolver resourceResolver, final String payload,
                                     final Collection<String> excludedPaths) throws DalverixValidationException {
        final LinkedHashSet<String> paths = new LinkedHashSet<>();
        boolean folderExpanded = false;
        // The limit stays unbounded until a folder is seen, so payloads of only explicit pages are
        // never capped.
        int limit = Integer.MAX_VALUE;

        // One set is shared by all entries. Once a folder is expanded, explicit pages count toward
        // the limit too: with a limit of 10 and 3 explicit pages before a folder, the folder can
        // add only 7.
        for (final String path : TranslationPayloadResolver.splitPayload(payload)) {
            final Resource folder = getFolder(resourceResolver, path);
            if (folder == null) {
                // an explicit page path (or a non-folder entry) - passed through as is
                paths.add(path);
                continue;
            }

            if (!folderExpanded) {
                // the limit is only read when a folder is expanded, so payloads of explicit pages
                // never touch the Dalverix dialog configuration
                folderExpanded = true;
                limit = dialogConfiguration.getMaxExperienceFragments();
            }
            // collect at most limit + 1 so an over-limit folder is detected without enumerating it in full
            collect(folder, paths, (int) Math.min((long) limit + 1, Integer.MAX_VALUE),
                    dialogConfiguration.isExperienceFragmentFolderDeepTraversal(), excludedPaths);
            // Failing here stops later folders from being expanded once the limit is already
            // exceeded.
            if (paths.size() > limit) {
                throw new DalverixValidationException(String.format(LIMIT_MESSAGE_FORMAT, limit));
            }
        }

        // Any explicit page makes the set non-empty. This fires only when every entry is a folder
        // with no non-excluded Experience Fragment.
        if (folderExpanded && paths.isEmpty()) {
            throw new DalverixValidationException(NO_XF_MESSAGE);
        }
        // Explicit pages listed after the last folder can still push the total past the limit.
        if (folderExpanded && paths.size() > limit) {
            throw new DalverixValidationException(String.format(LIMIT_MESSAGE_FORMAT, limit));
        }

        return new ArrayList<>(paths);
    }

    @Override
    public String resolveFirstPath(final ResourceResolver resourceResolver, final String payload,
                                   final Collection<String> excludedPaths) {
        final List<String> paths = TranslationPayloadResolver.splitPayload(payload);
        if (paths.isEmpty()) {
            return null;
        }

        final String firstEntry = paths.get(0);
        final Resource folder = getFolder(resourceResolver, firstEntry);
        if (folder == null) {
            return firstEntry;
        }

        final LinkedHashSet<String> firstMatch = new LinkedHashSet<>();
        // A cap of 1 stops after the first hit. With deep traversal the search is depth-first, so
        // a fragment inside an earlier subfolder wins over a later sibling.
        collect(folder, firstMatch, 1, dialogConfiguration.isExperienceFragmentFolderDeepTraversal(), excludedPaths);
        return firstMatch.stream().findFirst().orElse(firstEntry);
    }

    @Override
    public boolean isSingleExperienceFragmentFolder(final ResourceResolver resourceResolver, final String payload) {
        final List<String> paths = TranslationPayloadResolver.splitPayload(payload);
        // Duplicates are collapsed by splitPayload, so "/x;/x" still counts as a single entry.
        return paths.size() == 1 && getFolder(resourceResolver, paths.get(0)) != null;
    }

    /** An existing folder resource under the XF root, or null. */
    private static Resource getFolder(final ResourceResolver resourceResolver, final String path) {
        // This cheap prefix test runs before the repository lookup. Because the root constant ends
        // in "/", the root itself never counts as a folder.
        if (!StringUtils.startsWithIgnoreCase(path, XF_ROOT_FOLDER)) {
            return null;
        }
        final Resource resource = resourceResolver.getResource(path);
        // The resolved resource's own path is checked too, so only resources that actually sit
        // under the root qualify.
        return resource != null && StringUtils.startsWithIgnoreCase(resource.getPath(), XF_ROOT_FOLDER)
                && isFolder(resource) ? resource : null;
    }

    /** Folders are nodes of type nt:folder, sling:Folder or sling:OrderedFolder. */
    private static boolean isFolder(final Resource resource) {
        // A missing primary type yields null, which is in no folder type, so such a node is not a
        // folder.
        return FOLDER_TYPES.contains(resource.getValueMap().get(JCR_PRIMARY_TYPE, String.class));
    }

    /** An Experience Fragment page: a cq:Page whose content is rendered by the cq/experience-fragments component. */
    private static boolean isExperienceFragment(final Resource resource) {
        // Constant-first equals treats a missing primary type as "not a page".
        if (!PAGE_TYPE.equals(resource.getValueMap().get(JCR_PRIMARY_TYPE, String.class))) {
            return false;
        }
        // A page without jcr:content is not an Experience Fragment.
        return Optional.ofNullable(resource.getChild(JCR_CONTENT))
                .map(content -> XF_RESOURCE_TYPE.equals(content.getValueMap().get(SLING_RESOURCE_TYPE, String.class)))
                .orElse(false);
    }

    /** De-duplicated, order-preserving collection of the XF pages under a folder. */
    private static void collect(final Resource folder, final Set<String> paths, final int maxPaths,
                                final boolean deep, final Collection<String> excludedPaths) {
        for (final Resource child : folder.getChildren()) {
            // at or over the limit there is nothing left the caller is allowed to use
            if (paths.size() >= maxPaths) {
                return;
            }
            // deselected paths (and everything under them) are excluded before any other check
            if (isExcluded(child.getPath(), excludedPaths)) {
                continue;
            }
            // Experience Fragment pages are not descended into. Other non-folder children, such as
            // plain pages, are skipped even in deep mode.
            if (isExperienceFragment(child)) {
                paths.add(child.getPath());
            } else if (deep && isFolder(child)) {
                // The recursion shares the set and the cap, so the limit applies across the whole
                // subtree.
                collect(child, paths, maxPaths, deep, excludedPaths);
            }
        }
    }

    /** A path is excluded when it IS an excluded path or lies under one (path-segment prefix). */
    private static boolean isExcluded(final String path, final Collection<String> excludedPaths) {
        // Blank entries are ignored; otherwise "" + "/" would exclude every absolute path.
        // Appending "/" keeps "/a/b" from excluding "/a/bc".
        return excludedPaths.stream().anyMatch(excluded -> StringUtils.isNotBlank(excluded)
                && (StringUtils.equalsIgnoreCase(path, excluded) || StringUtils.startsWithIgnoreCase(path, excluded + "/")));
    }
}
