/*
 * Root object of the stored property-mapping JSON, which Gson fills on read and serializes on
 * write, holding the list of contexts.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping.data;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PropertyMappingData {
    private List<PropertyMappingContext> contexts = new ArrayList<>();
}
