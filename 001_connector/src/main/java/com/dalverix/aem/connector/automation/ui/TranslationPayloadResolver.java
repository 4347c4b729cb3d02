package com.dalverix.aem.connector.automation.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Converts the raw payload of a translation request (one path, or several paths separated by ';')
 * into the concrete set of page paths to translate.
 */
public interface TranslationPayloadResolver {

    /** Separator used between paths inside a payload ("path1;path2;..."). */
    String PAYLOAD_SEPARATOR = ";";

    /** Root of the Experience Fragment tree; only folders under this prefix are expanded. */
    String XF_ROOT_FOLDER = "/content/experience-fragments/";

    /** Request parameter holding the excluded paths, one multi-valued param. */
    String EXCLUDED_PATHS_PARAMETER = "excludedPaths";

    /**
     * Resolves the payload into page paths. A payload entry that is not an existing folder under the
     * Experience Fragment root is passed through as an explicit page path; an Experience Fragment
     * folder entry is expanded into the Experience Fragment pages under it, honoring the configured
     * deep traversal setting.
     *
     * @param resourceResolver resource resolver
     * @param payload          payload paths separated by ';'
     * @param excludedPaths    paths the user deselected in the tree (subtrees excluded too)
     * @return the resolved page paths
     * @throws DalverixValidationException when the folder discovery produces no/too many entries
     */
    List<String> resolvePaths(ResourceResolver resourceResolver, String payload, Collection<String> excludedPaths)
            throws DalverixValidationException;

    /** {@link #resolvePaths(ResourceResolver, String, Collection)} without excluded paths. */
    default List<String> resolvePaths(ResourceResolver resourceResolver, String payload)
            throws DalverixValidationException {
        return resolvePaths(resourceResolver, payload, Collections.emptyList());
    }

    /**
     * Returns the first page among the first payload entry, without any validation. For an expanded
     * folder entry this is the first matching Experience Fragment that is not excluded, falling back
     * to the entry itself. Never throws; returns null for a payload without entries.
     */
    String resolveFirstPath(ResourceResolver resourceResolver, String payload, Collection<String> excludedPaths);

    /** {@link #resolveFirstPath(ResourceResolver, String, Collection)} without excluded paths. */
    default String resolveFirstPath(ResourceResolver resourceResolver, String payload) {
        return resolveFirstPath(resourceResolver, payload, Collections.emptyList());
    }

    /**
     * Whether the payload is exactly one existing folder under the Experience Fragment root.
     */
    boolean isSingleExperienceFragmentFolder(ResourceResolver resourceResolver, String payload);

    /** The excluded paths posted with the request, or an empty list. */
    static List<String> excludedPaths(final SlingHttpServletRequest request) {
        // getParameterValues returns null when the parameter is absent.
        final String[] excludedPaths = request.getParameterValues(EXCLUDED_PATHS_PARAMETER);
        // Arrays.asList is a fixed-size view, so callers cannot add to or remove from the result.
        return excludedPaths == null ? Collections.emptyList() : Arrays.asList(excludedPaths);
    }

    /**
     * Splits a payload into trimmed, de-duplicated path entries (order preserved) and drops a
     * trailing ".html" from each entry.
     */
    static List<String> splitPayload(final String payload) {
        // The LinkedHashSet keeps first-occurrence order while dropping repeats. Matching is
        // case-sensitive, so "/a" and "/A" are both kept.
        final LinkedHashSet<String> paths = new LinkedHashSet<>();
        // A null payload is treated as empty and yields an empty list. split drops empty tokens,
        // so " /a.html ;;/b; /a" gives ["/a", "/b"].
        for (final String path : StringUtils.split(StringUtils.defaultString(payload), PAYLOAD_SEPARATOR)) {
            // Trimming happens before ".html" is removed, so "/a.html " is still stripped. Only
            // one suffix is removed, and ".HTML" is kept.
            final String trimmedPath = StringUtils.removeEnd(path.trim(), ".html");
            // An entry that is only whitespace or only ".html" is dropped.
            if (StringUtils.isNotBlank(trimmedPath)) {
                paths.add(trimmedPath);
            }
        }
        return new ArrayList<>(paths);
    }
}
