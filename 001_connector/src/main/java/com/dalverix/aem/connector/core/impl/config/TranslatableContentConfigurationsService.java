/*
 * Holds two upload settings read at activation: a placeholder regular expression and a list of
 * "key=value" custom directives. activate stores the regex as given and parses the list into a
 * map, logging and skipping entries that do not form one non-blank key and value. Both getters
 * return null before activation.
 */
package com.dalverix.aem.connector.core.impl.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(TranslatableContentConfigurationsService.class)
@Component(
        metatype = true,
        label = "Dalverix - Translatable Content Configuration (Touch)",
        description = "ATTENTION! This configuration should be set during initial setup as changing it may result in new content for translation or loss of existing translations on a page."
)
public class TranslatableContentConfigurationsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranslatableContentConfigurationsService.class);

    /**
     * A single digit in braces, optionally followed by ",number", ",date" or ",time", then an
     * optional style without commas or braces. For example "{0}" and "{2,date,short}" match, but
     * "{10}" does not.
     */
    public static final String CUSTOM_PLACEHOLDER_FORMAT_DEFAULT = "\\{\\d(,(number|date|time)(,[^,\\{\\}]+?)?)?}";
    @Property(value = CUSTOM_PLACEHOLDER_FORMAT_DEFAULT, label = "Custom Placeholder",
            description = "Valid regular expression (https://docs.oracle.com/javase/7/docs/api/java/util/regex/Pattern.html) which will be used by File API for masking content")
    public static final String PROPERTY_CUSTOM_PLACEHOLDER_FORMAT = "custom.placeholder.format";

    /**
     * cardinality = 20 lets the configuration dialog hold up to 20 directive strings.
     */
    @Property(label = "Custom Directives list", cardinality = 20,
            description = "List of custom directives that will be sent within a file. An example \"dalverix.include_translatable_attributes = title\".")
    public static final String PROPERTY_CUSTOM_DIRECTIVES_LIST = "custom.directives.list";

    private String customPlaceholderFormatValue;

    private Map<String, String> customDirectives;

    @Activate
    public void activate(Map<String, Object> properties) {
        // Stored without compiling it, so an invalid pattern is only found by whatever uses it
        // later.
        customPlaceholderFormatValue = PropertiesUtil.toString(properties.get(PROPERTY_CUSTOM_PLACEHOLDER_FORMAT), CUSTOM_PLACEHOLDER_FORMAT_DEFAULT);
        // An absent list becomes an empty array, which gives an empty directive map.
        String[] customDirectivesArray = PropertiesUtil.toStringArray(properties.get(PROPERTY_CUSTOM_DIRECTIVES_LIST), new String[]{});
        parseCustomDirectives(customDirectivesArray);
    }

    public String getCustomPlaceholderFormatValue() {
        return customPlaceholderFormatValue;
    }

    public Map<String, String> getCustomDirectives() {
        return customDirectives;
    }

    /**
     * Builds a new map on each call, so settings removed from the configuration disappear after
     * reactivation. StringUtils.split merges adjacent '=' and drops empty parts: "a==b" gives key
     * "a", "=b" gives one part and is skipped, and "a=b=c" gives three parts and is skipped.
     */
    private void parseCustomDirectives(String[] directivesArray) {
        customDirectives = new HashMap<String, String>();
        for(String directive: directivesArray) {
            String[] keyValuePair = StringUtils.split(directive, "=");
            if (keyValuePair.length != 2) {
                LOGGER.warn("Invalid directive \"{}\" was skipped from upload.", directive);
            } else {
                // Trimming lets spaces around '=' be used, as in
                // "dalverix.include_translatable_attributes = title".
                String key = StringUtils.trim(keyValuePair[0]);
                String value = StringUtils.trim(keyValuePair[1]);
                // Parts made only of spaces survive the split. For example "key= " gives ["key", "
                // "], which trims to a blank value and is skipped.
                if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
                    LOGGER.warn("Invalid directive \"{}\" was skipped from upload.", directive);
                } else {
                    // When a key appears twice, the later entry replaces the earlier one.
                    customDirectives.put(key, value);
                }
            }
        }
    }

}
