/*
 * Finds every usable Dalverix cloud configuration under /conf. listAll opens a service resource
 * resolver and walks the tree depth-first from /conf. At each node it reads the children of the
 * dalverix-translation settings folder, keeping those that adapt to DalverixCloudConfig and pass
 * isValid. The result is then expanded with a variant for each valid source-locale override and
 * reduced to one entry per pair of configuration path and project ID. A login failure yields an
 * empty list rather than an exception.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumerates the Dalverix cloud configurations installed in all
 * {@code settings/cloudconfigs/translation/dalverix-translation}
 * folders below {@code /conf}.
 */
@Component(service = DalverixCloudConfigService.class, immediate = true)
public class DalverixCloudConfigService {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(DalverixCloudConfigService.class);

    /**
     * These child names are never descended into. A node's settings folder is already read
     * directly by getChild when its parent is visited, so walking it again would add nothing;
     * jcr:content and rep:policy subtrees are pruned as well.
     */
    private static final Set<String> NOT_SCANNED =
            new HashSet<>(Arrays.asList("settings", "jcr:content", "rep:policy"));

    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * The result is empty when /conf does not exist or the service login fails. Otherwise it holds
     * base configs in tree order, each followed by its locale variants.
     */
    public List<DalverixCloudConfig> listAll() {
        final List<DalverixCloudConfig> configs = new ArrayList<>();
        // An empty authentication map asks Sling for the service user mapped to this bundle, which
        // is why the error log points at service user mappings.
        try (ResourceResolver resolver =
                     resolverFactory.getServiceResourceResolver(Collections.emptyMap())) {
            final Resource root = resolver.getResource("/conf");
            if (root != null) {
                collect(root, configs);
            }
        } catch (LoginException e) {
            LOGGER.error("Failed to load available cloud configurations: {}. " +
                            "Check service user mappings for Dalverix Bundles", e.getMessage());
            return Collections.emptyList();
        }
        // Expansion must come before deduplication. If a locale variant has the same path and
        // project ID as its base config, it is dropped here in favour of the base. For example, a
        // base at path P with project A and a de override also using project A gives one entry; an
        // override using project B gives two.
        return distinctByPathAndProjectId(withLocaleOverrides(configs));
    }

    /**
     * Expands the list so that each source-locale rule in a configuration's
     * {@code localeProjectConfigs} adds its own configuration.
     * Rules whose overrides fail
     * {@link DalverixProjectLocaleCredentials#isValid()} are excluded.
     */
    private static List<DalverixCloudConfig> withLocaleOverrides(
            final List<DalverixCloudConfig> configs) {
        final List<DalverixCloudConfig> result = new ArrayList<>();
        for (final DalverixCloudConfig config : configs) {
            result.add(config);
            for (final DalverixProjectLocaleCredentials override
                    : config.getLocaleProjectConfigs()) {
                // Skipping here means getForLocale is only called for overrides that passed
                // isValid.
                if (!override.isValid()) {
                    LOGGER.warn(
                            "Skipped invalid Dalverix project override for " +
                                    "source locale {} of configuration at {}",
                            override.getLocale(), config.getPath());
                    continue;
                }
                final DalverixCloudConfig overrideConfig =
                        config.getForLocale(override.getLocale());
                // Nothing is added when getForLocale yields null or returns the base instance
                // itself, because the base was already added above.
                if (overrideConfig != null && overrideConfig != config) {
                    result.add(overrideConfig);
                }
            }
        }
        return result;
    }

    /**
     * Removes entries that share both the underlying configuration path and
     * the effective Dalverix project ID. First occurrence wins. Configs
     * from distinct folders or distinct projects pass through unchanged.
     */
    private static List<DalverixCloudConfig> distinctByPathAndProjectId(
            final List<DalverixCloudConfig> configs) {
        // Using a two-element List as the key works because List equals and hashCode compare
        // element by element. LinkedHashMap with putIfAbsent keeps the first entry and the
        // original order, and Arrays.asList accepts a null project ID as a key part.
        final Map<List<String>, DalverixCloudConfig> byPathAndProjectId =
                new LinkedHashMap<>();
        for (final DalverixCloudConfig config : configs) {
            byPathAndProjectId.putIfAbsent(
                    Arrays.asList(config.getPath(), config.getProjectId()),
                    config);
        }
        return new ArrayList<>(byPathAndProjectId.values());
    }

    /**
     * A node's own configs are appended before those of any of its descendants, which fixes the
     * order the later steps keep.
     */
    private void collect(final Resource node,
                         final List<DalverixCloudConfig> configs) {
        final Resource configRoot = node.getChild(
                "settings/cloudconfigs/translation/dalverix-translation");
        if (configRoot != null) {
            for (final Resource configNode : configRoot.getChildren()) {
                final DalverixCloudConfig config = configNode.adaptTo(DalverixCloudConfig.class);
                // adaptTo returns null for nodes that cannot be adapted to a Dalverix config.
                // They are skipped rather than failing the scan.
                if (config == null) {
                    LOGGER.debug("Skipped {}: not a Dalverix cloud configuration", configNode.getPath());
                    continue;
                }
                // Configs that adapt but fail validation are logged at warn level, unlike
                // non-config nodes, which are only logged at debug.
                if (!config.isValid()) {
                    LOGGER.warn("Skipped invalid Dalverix cloud configuration at {}", configNode.getPath());
                    continue;
                }
                configs.add(config);
            }
        }
        // Recursion covers every descendant of /conf except the pruned names, so configs at any
        // depth are found.
        for (final Resource child : node.getChildren()) {
            if (!NOT_SCANNED.contains(child.getName())) {
                collect(child, configs);
            }
        }
    }
}
