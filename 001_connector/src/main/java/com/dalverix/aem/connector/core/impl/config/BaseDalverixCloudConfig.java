/*
 * Base class for Dalverix cloud configurations that reads the language mapping from the repository
 * once, in the constructor. The mapping is taken from the first of three locations that exists. It
 * maps each AEM locale, the child node's name, to a Dalverix code, the child's languageMapping
 * property. An inverse map from code to locales is built alongside it. Both maps compare
 * case-insensitively. isDirectionSupported needs mappings for both languages and then asks the
 * project API client whether the target code is supported. Instances never reload the maps, so
 * repository changes reach only configs built afterwards.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDalverixCloudConfig implements DalverixCloudConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDalverixCloudConfig.class);
    /**
     * Fallback location of the language mapping.
     */
    private static final String GLOBAL_MAPPING_PATH = "/apps/granite/translation/connector/config/dalverix/languageMapping";

    /**
     * Renamed fallback location of the language mapping, tried last.
     */
    private static final String RENAMED_GLOBAL_MAPPING_PATH = "/apps/granite/translation/connector/configuration/dalverix/languageMapping";

    /**
     * Primary location of the language mapping.
     */
    public static final String MOVED_GLOBAL_MAPPING_PATH = "/conf/global/settings/dalverix/configuration/languageMapping";

    private final ProjectApiClientFactory projectApiClientFactory;

    /**
     * Sorted case-insensitively. A child without a languageMapping property maps to the empty
     * string rather than being left out.
     */
    protected final Map<String, String> languageMapping;

    /**
     * An example: children de_DE and de_AT, both with value "de", give de → {de_AT, de_DE}.
     * Children with no property are grouped under the empty-string key.
     */
    protected final Map<String, Set<String>> inverseLanguageMapping;

    BaseDalverixCloudConfig(ProjectApiClientFactory projectApiClientFactory, ResourceResolver resourceResolver) {
        this.projectApiClientFactory = projectApiClientFactory;

        // The lookup order is the moved path, then the original path, then the renamed path. The
        // first resource found wins, and the locations are never merged.
        Resource languageMappingResource = resourceResolver.getResource(MOVED_GLOBAL_MAPPING_PATH);
        if (languageMappingResource == null) {
            LOGGER.trace("Couldn't load \"{}\" for locale mappings. Trying to load from \"{}\"", MOVED_GLOBAL_MAPPING_PATH, GLOBAL_MAPPING_PATH);
            languageMappingResource = resourceResolver.getResource(BaseDalverixCloudConfig.GLOBAL_MAPPING_PATH);
        }
        if (languageMappingResource == null) {
            LOGGER.trace("Couldn't load \"{}\" for locale mappings. Trying to load from \"{}\"", GLOBAL_MAPPING_PATH, RENAMED_GLOBAL_MAPPING_PATH);
            languageMappingResource = resourceResolver.getResource(BaseDalverixCloudConfig.RENAMED_GLOBAL_MAPPING_PATH);
        }

        // When no location exists, the mapping is empty and an error is logged, so every
        // isDirectionSupported check returns false.
        this.languageMapping = loadLanguageMapping(languageMappingResource);
        this.inverseLanguageMapping = reverse(languageMapping);
    }

    @Override
    public Map<String, String> getLanguageMapping() {
        return this.languageMapping;
    }

    @Override
    public Set<String> mapDalverixCodeToLocale(String dalverixLocaleCode) {
        // The lookup is case-insensitive. An unknown code gives an immutable empty set, while a
        // known code returns the internal set itself.
        Set<String> result = this.inverseLanguageMapping.get(dalverixLocaleCode);
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }

    @Override
    public boolean isDirectionSupported(String sourceLanguage, String targetLanguage) throws DalverixException {
        // Passes this instance as the config, so the API client is created for this
        // configuration's project.
        return isDirectionSupported(this, sourceLanguage, targetLanguage);
    }

    /**
     * Check if a Dalverix project configured in Cloud Configuration supports translation between source and target
     * languages
     *
     * @param cloudConfig    Dalverix Cloud Configuration
     * @param sourceLanguage source language code
     * @param targetLanguage target language code
     * @return is translation direction supported by Dalverix project
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean isDirectionSupported(DalverixCloudConfig cloudConfig, String sourceLanguage,
                                           String targetLanguage) {
        // Keys compare case-insensitively, so "de_DE" and "de_de" resolve to the same Dalverix
        // code.
        String sourceDalverixLocaleCode = getLanguageMapping().get(sourceLanguage);
        // Only a missing key fails here. A locale mapped to the empty string passes, and that
        // empty code is later sent to the project check.
        if (sourceDalverixLocaleCode == null) {
            LOGGER.warn("Can not resolve Dalverix source locale from language mapping." +
                    " No mapping for {} is present", sourceLanguage);
            return false;
        }

        String targetDalverixLocaleCode = getLanguageMapping().get(targetLanguage);
        if (targetDalverixLocaleCode == null) {
            LOGGER.warn("Can not resolve Dalverix target locale from language mapping." +
                    " No mapping for {} is present", targetLanguage);
            return false;
        }
        // Only the target code is checked against the project; the source needs nothing beyond a
        // mapping. The client is closed by try-with-resources. Any exception from creating,
        // querying or closing it is logged and gives false.
        try (ProjectApiClient client = projectApiClientFactory.createClient(cloudConfig)) {
            boolean result = client.isLanguageSupported(targetDalverixLocaleCode);
            if (!result) {
                LOGGER.warn("Target locale {} is not supported for project {}", targetDalverixLocaleCode,
                        cloudConfig.getProjectId());
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("General error on check if \"{}\" locale is supported by Dalverix project",
                    targetDalverixLocaleCode, e);
            return false;
        }
    }

    private static Map<String, String> loadLanguageMapping(Resource mappingRoot) {
        // Child names that differ only in case collapse into one key, and the later child's value
        // overwrites the earlier one's.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (mappingRoot != null) {
            for (Resource entry : mappingRoot.getChildren()) {
                result.put(entry.getName(), entry.getValueMap().get("languageMapping", ""));
            }
        } else {
            LOGGER.error("Couldn't load locale mappings");
        }
        return result;
    }

    private static Map<String, Set<String>> reverse(Map<String, String> mapping) {
        Map<String, Set<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String value = entry.getValue();
            // Gets the existing set for this Dalverix code or starts a new case-insensitive one,
            // adds the locale, and stores the set back.
            Set<String> set = result.containsKey(value) ? result.get(value) :
                    new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            set.add(entry.getKey());
            result.put(value, set);
        }
        return result;
    }
}
