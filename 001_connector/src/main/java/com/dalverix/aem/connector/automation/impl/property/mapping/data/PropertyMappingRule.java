package com.dalverix.aem.connector.automation.impl.property.mapping.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PropertyMappingRule {

    /**
     * Known dalverixParser values. The field is a plain string, and nothing here restricts it to
     * these.
     */
    public static final String MARKDOWN_PARSER = "markdown";
    public static final String TEXT_PARSER = "text";
    public static final String HTML_PARSER = "html";
    public static final String AUTO_PARSER = "auto";

    private String propertyName;
    private String dalverixParser;
    private boolean inherit;
}
