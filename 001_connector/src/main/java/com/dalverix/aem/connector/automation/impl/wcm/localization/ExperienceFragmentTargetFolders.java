package com.dalverix.aem.connector.automation.impl.wcm.localization;

import com.dalverix.aem.connector.core.DalverixException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

/**
 * Pre-creates missing folders of an Experience Fragment's target tree by mirroring
 * the corresponding source folders, copying their properties and {@code jcr:content}.
 *
 * <p>The chain is discovered by walking the target path upwards until a target folder
 * already exists, pairing each missing target folder with the source folder of the same
 * name at the same level. A name mismatch fails the operation. The creation is one
 * single commit, reverted on any failure.
 */
@Component(service = ExperienceFragmentTargetFolders.class)
public class ExperienceFragmentTargetFolders {

    private static final String JCR_CONTENT = "jcr:content";

    /** Repository-managed properties that must not be copied when cloning a folder. */
    private static final Set<String> REPOSITORY_MANAGED_PROPERTIES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("jcr:created", "jcr:createdBy", "jcr:uuid", "jcr:mixinTypes",
                    "jcr:baseVersion", "jcr:predecessors", "jcr:versionHistory", "jcr:isCheckedOut",
                    "cq:lastModified", "cq:lastModifiedBy")));

    /** Replication state properties are tied to the source path and must not be copied. */
    private static final String REPLICATION_PROPERTY_PREFIX = "cq:lastReplicat";

    /**
     * Lists, without creating anything, the target paths {@link #createMissingFolders}
     * would create, ordered outer-most first.
     *
     * @param resolver         the resolver used to read the target paths
     * @param sourcePath       the source parent path
     * @param targetFolderPath the target parent path
     * @return the paths that are missing (empty when the target folder already exists)
     * @throws DalverixException if the folder mapping isn't structurally possible
     */
    public List<String> findMissingFolders(final ResourceResolver resolver,
            final String sourcePath, final String targetFolderPath) throws DalverixException {
        // Runs the same walk as createMissingFolders, so it fails on the same name mismatches. It
        // only reads the repository.
        final List<String> missing = new ArrayList<>();
        for (final String[] pair : walk(resolver, sourcePath, targetFolderPath)) {
            missing.add(pair[1]);
        }
        return missing;
    }

    /**
     * Creates the missing target folders with the given resolver, in one atomic commit.
     *
     * @param resolver         the resolver used to create the target folders
     * @param sourcePath       the source parent path
     * @param targetFolderPath the target parent path
     * @throws DalverixException       if the folder mapping isn't structurally possible
     *                                  or a source folder doesn't exist
     * @throws PersistenceException     if a folder can't be created
     */
    public void createMissingFolders(final ResourceResolver resolver, final String sourcePath,
            final String targetFolderPath) throws DalverixException, PersistenceException {
        // The walk runs outside the try because nothing has been created yet, so a mapping failure
        // needs no revert.
        final List<String[]> pairs = walk(resolver, sourcePath, targetFolderPath);
        try {
            createAndCommit(resolver, pairs);
        } catch (DalverixException | PersistenceException | RuntimeException e) {
            // Discards every pending creation, so a failure part-way leaves no partial folder tree
            // in the resolver.
            resolver.revert();
            throw e;
        }
    }

    private void createAndCommit(final ResourceResolver resolver, final List<String[]> pairs)
            throws DalverixException, PersistenceException {
        // Pairs are outer-most first, so each parent either already existed or was created in an
        // earlier iteration. That parent lookup relies on pending creations being visible through
        // the same resolver.
        for (final String[] pair : pairs) {
            final Resource source = resolver.getResource(pair[0]);
            if (source == null) {
                throw new DalverixException(String.format("Source folder \"%s\" doesn't exist", pair[0]));
            }
            final Resource target = resolver.create(
                    resolver.getResource(StringUtils.substringBeforeLast(pair[1], "/")),
                    StringUtils.substringAfterLast(pair[1], "/"),
                    copyableProperties(source));
            final Resource sourceContent = source.getChild(JCR_CONTENT);
            if (sourceContent != null) {
                resolver.create(target, JCR_CONTENT, copyableProperties(sourceContent));
            }
        }
        // With nothing missing, no commit is issued.
        if (!pairs.isEmpty()) {
            resolver.commit();
        }
    }

    /**
     * Walks from the target up to the first existing target folder and returns
     * {@code [sourcePath, targetPath]} pairs for every missing folder including the leaf,
     * ordered outer-most first so parents are created before their children.
     */
    private List<String[]> walk(final ResourceResolver resolver, final String sourcePath,
            final String targetFolderPath) throws DalverixException {
        final List<String[]> pairs = new ArrayList<>();
        String source = sourcePath;
        String target = targetFolderPath;
        // Example: source /content/experience-fragments/site/en/a, target .../site/de/a with
        // .../site/de existing gives the single pair [.../en/a, .../de/a]. If .../site/de is also
        // missing, "en" and "de" differ and the walk throws.
        while (resolver.getResource(target) == null) {
            if (!Objects.equals(nameOf(source), nameOf(target))) {
                throw new DalverixException(String.format(
                        "Target language root for \"%s\" doesn't exist", targetFolderPath));
            }
            // Inserting at the head keeps the outer-most folder first.
            pairs.add(0, new String[]{source, target});
            source = StringUtils.substringBeforeLast(source, "/");
            target = StringUtils.substringBeforeLast(target, "/");
        }
        return pairs;
    }

    private static String nameOf(final String path) {
        return StringUtils.substringAfterLast(path, "/");
    }

    /** Copies the properties, skipping repository-managed and source-tied ones. */
    private static Map<String, Object> copyableProperties(final Resource source) {
        // Keys listed above and replication properties are skipped; cq:lastReplicated and
        // cq:lastReplicatedBy both match the prefix. Everything else is copied as read.
        final Map<String, Object> properties = new HashMap<>();
        for (final Map.Entry<String, Object> property : source.getValueMap().entrySet()) {
            if (REPOSITORY_MANAGED_PROPERTIES.contains(property.getKey())
                    || property.getKey().startsWith(REPLICATION_PROPERTY_PREFIX)) {
                continue;
            }
            properties.put(property.getKey(), property.getValue());
        }
        return properties;
    }
}
