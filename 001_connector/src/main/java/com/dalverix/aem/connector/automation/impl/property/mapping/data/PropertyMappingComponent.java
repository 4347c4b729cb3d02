/*
 * Pairs a component type with its mapping rules. isGeneral compares the type to General ignoring
 * case and returns false for a null type.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping.data;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PropertyMappingComponent {

    public static final String GENERAL_CONTEXT_NAME = "General";

    private String type;
    private List<PropertyMappingRule> mappings = new ArrayList<>();

    public boolean isGeneral() {
        return StringUtils.equalsIgnoreCase(type, GENERAL_CONTEXT_NAME);
    }
}
