/*
 * OSGi component that turns its configuration into JSON auto-detect directives for the translation
 * platform. On activation it reads an on/off flag and a list of field names. Only when the flag is
 * on does it fill a fixed single-entry directive map and a comma-separated field list, which other
 * code reads through the two getters. When the flag is off, both getters return their empty
 * defaults.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(JsonAutoDetectStringProcessor.class)
@Component(immediate = true, label = "Dalverix - Parse JSON strings (Touch)", description = "Ingest JSON as translatable content", metatype = true)
public class JsonAutoDetectStringProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonAutoDetectStringProcessor.class);

    private static final boolean ENABLED_DEFAULT_VALUE = false;

    @Property(label = "Enables JSON auto detect", boolValue = ENABLED_DEFAULT_VALUE, description = "This will add additional dalverix directives " +
            "in order to enable JSON auto detect in AEM page properties")
    private static final String ENABLED_UNESCAPING = "enabled";

    @Property(label = "JSON translatable fields", unbounded = PropertyUnbounded.ARRAY, description = "Only these JSON fields will be ingested as content")
    private static final String TRANSLATABLE_FIELDS = "translatableFields";

    /**
     * Stays empty and unmodifiable until activation enables the feature; after that it is an
     * unmodifiable single-entry map.
     */
    private Map<String, String> autoDetectStringFormatJsonDirectives = Collections.emptyMap();

    private String translatePathsDirectiveValue = "";

    private boolean enabledUnescaping;

    @Activate
    protected void activate(final Map<String, Object> properties) {
        enabledUnescaping = PropertiesUtil.toBoolean(properties.get(ENABLED_UNESCAPING), ENABLED_DEFAULT_VALUE);
        if (enabledUnescaping) {
            LOGGER.info("Unescaping html in json properties is enabled");
            // A missing property gives an empty array, which joins to an empty value.
            String[] fields = PropertiesUtil.toStringArray(properties.get(TRANSLATABLE_FIELDS), new String[0]);
            // Blank entries are dropped and duplicates merged. The set has no defined order, so
            // ["title", "", "body", "title"] joins to either "title, body" or "body, title".
            Set<String> fieldsWithJson = Arrays.stream(fields).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            autoDetectStringFormatJsonDirectives = Collections.singletonMap("dalverix.auto_detect_string_format", "json");
            translatePathsDirectiveValue = String.join(", ", fieldsWithJson);
        }
    }

    public Map<String, String> getAutoDetectStringJsonFormatDirectives() {
        return autoDetectStringFormatJsonDirectives;
    }

    public String getTranslatePathsDirectiveValue() {
        return translatePathsDirectiveValue;
    }
}
