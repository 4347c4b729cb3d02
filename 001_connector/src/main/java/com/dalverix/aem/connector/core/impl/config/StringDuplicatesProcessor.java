/*
 * Reads three boolean OSGi settings when the component is activated and exposes them through
 * getters for upload code to read. The variants setting chooses between two fixed directive maps
 * and empty ones. The two namespace settings become flags that
 * LaunchAwareNamespaceResolver.resolveNamespace takes as arguments. Until activate has run, the
 * getters return the initial values: empty maps and false.
 */
package com.dalverix.aem.connector.core.impl.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * immediate = true makes the component activate as soon as it is registered, rather than on first
 * lookup, so the flags are already set when a caller first gets the service.
 */
@Service(StringDuplicatesProcessor.class)
@Component(
        label = "Dalverix - String Duplicates Processor (Touch)",
        immediate = true,
        metatype = true,
        description = "Dalverix allows for multiple methods of managing duplicate content across files and locales and " +
                "within a single file.  Content can be shared - a single string is created across locales - or unshared - " +
                "a unique string is created for every file locale.  The following options determine how content is " +
                "processed when a file is uploaded to Dalverix."
)
public class StringDuplicatesProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(StringDuplicatesProcessor.class);

    /**
     * Keeps variants off unless an administrator enables them; it serves as both the metatype
     * default and the fallback in activate.
     */
    private static final boolean ENABLED_VARIANTS_DEFAULT_VALUE = false;
    /**
     * The constant below is the configuration key that activate reads; the description text is
     * shown in the configuration dialog.
     */
    @Property(
            label = "Send page content with variants",
            description = "By default page content is de-duplicated in Dalverix and repeated content is treated as a single string for translation. If checked, content is uploaded to Dalverix with variants enabled and repeated page content will be treated as unique for translation. " +
                    "Important! This configuration should be set during initial setup as changing it may result in new content for translation or loss of existing translations on a page.",
            boolValue = ENABLED_VARIANTS_DEFAULT_VALUE
    )
    private  static final String ENABLED_VARIANTS = "enabledVariants";

    /**
     * The fallback for the share-strings flag, so each target locale gets its own namespace by
     * default.
     */
    private static final boolean ENABLED_LEGACY_NAMESPACES_DEFAULT_VALUE = false;
    @Property(
            label = "Use legacy namespaces",
            description = "By default the connector will upload the same page content for each language as unique strings. If checked, then strings will be shared across files of the same page. " +
                    "Important! This configuration should be set during initial setup as changing it may result in new content for translation or loss of existing translations on a page.",
            boolValue = ENABLED_LEGACY_NAMESPACES_DEFAULT_VALUE
    )
    private static final String ENABLED_LEGACY_NAMESPACES = "enabledLegacyNamespaces";

    /**
     * The fallback for the unique-strings flag, so assets and fragments follow the same namespace
     * rules as pages by default.
     */
    private static final boolean ENABLED_UNIQUE_NAMESPACES_DEFAULT_VALUE = false;
    @Property(
            label = "Use unique namespaces for Dam Assets, Experience and Content fragments",
            description = "Strings will be shared across files of the same asset or fragment by default. But if checked, strings for every asset or fragment will not be shared. If checked, this option overrides using of legacy namespaces option for an asset or fragment.",
            boolValue = ENABLED_UNIQUE_NAMESPACES_DEFAULT_VALUE
    )
    private static final String ENABLED_UNIQUE_NAMESPACES = "enabledUniqueNamespaces";

    /**
     * Both flags are assigned only in activate, with no other writers.
     */
    private boolean shareStrings = false;
    private boolean useUniqueStrings = false;
    /**
     * Double-brace initialisation builds this map once per class. The getter hands the same
     * instance to every caller, so callers share it and should treat it as read-only.
     */
    private static final Map<String, String> VARIANTS_ENABLED_DIRECTIVES =
            new HashMap<String, String>() {{
                put("dalverix.variants_enabled", "true");
                // Source key paths built from nodePath; the map at 64 differs only in using
                // propertyName.
                put("dalverix.source_key_paths", "translationObjectFile/translationObjectProperties/{property-html.nodePath},translationObjectFile/translationObjectProperties/{property-text.nodePath}");
            }};

    private static final Map<String, String> VARIANTS_BY_PROPERTY_NAME_ENABLED_DIRECTIVES = new HashMap<String, String>() {{
        put("dalverix.variants_enabled", "true");
        put("dalverix.source_key_paths", "translationObjectFile/translationObjectProperties/{property-html.propertyName},translationObjectFile/translationObjectProperties/{property-text.propertyName}");
    }};

    /**
     * Immutable empty maps, kept whenever variants are disabled, so callers that add every entry
     * to a request add nothing in that case.
     */
    private Map<String, String> variants = Collections.emptyMap();
    private Map<String, String> variantsByPropertyName = Collections.emptyMap();

    @Activate
    protected void activate(Map<String, Object> properties) {
        // An absent property falls back to the default, which is false.
        boolean enabled = PropertiesUtil.toBoolean(properties.get(ENABLED_VARIANTS), ENABLED_VARIANTS_DEFAULT_VALUE);
        // When disabled the maps are left untouched, which on a fresh component means they stay
        // empty.
        if (enabled) {
            variants = VARIANTS_ENABLED_DIRECTIVES;
            variantsByPropertyName = VARIANTS_BY_PROPERTY_NAME_ENABLED_DIRECTIVES;
            LOGGER.info("String variants support is enabled");
        }
        // Read on their own; resolveNamespace checks the unique flag first, so for assets and
        // fragments it overrides sharing.
        shareStrings = PropertiesUtil.toBoolean(properties.get(ENABLED_LEGACY_NAMESPACES), ENABLED_LEGACY_NAMESPACES_DEFAULT_VALUE);
        useUniqueStrings = PropertiesUtil.toBoolean(properties.get(ENABLED_UNIQUE_NAMESPACES), ENABLED_UNIQUE_NAMESPACES_DEFAULT_VALUE);
    }

    /**
     * Either the variants-enabled map or an empty map, depending on the last activation.
     */
    public Map<String, String> getVariantsDirectives() {
        return variants;
    }

    public Map<String, String> getVariantsByPropertyNameDirectives() {
        return variantsByPropertyName;
    }

    /**
     * True means one namespace for all target locales of a page, with no locale suffix.
     */
    public boolean shouldShareStrings() {
        return shareStrings;
    }

    /**
     * True makes assets, content fragments and experience fragments use their file URI as their
     * namespace.
     */
    public boolean shouldUseUniqueStrings() {
        return useUniqueStrings;
    }
}
