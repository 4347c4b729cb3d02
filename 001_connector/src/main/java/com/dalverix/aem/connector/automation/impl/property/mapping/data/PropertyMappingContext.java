package com.dalverix.aem.connector.automation.impl.property.mapping.data;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mapping rules of one context, named by the content path they apply to (e.g. "/content/site").
 * Rules marked inherit also apply below that path.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PropertyMappingContext {

    private String name;
    private List<PropertyMappingComponent> components = new ArrayList<>();
}
