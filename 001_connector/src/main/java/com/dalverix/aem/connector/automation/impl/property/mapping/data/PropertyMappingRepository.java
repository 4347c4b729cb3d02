/*
 * Declares loading and saving the whole property-mapping data set as one unit. The Optional lets
 * an implementation report that no data is stored.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping.data;

import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingException;

import java.util.Optional;

public interface PropertyMappingRepository {

    Optional<PropertyMappingData> readMappings() throws PropertyMappingException;

    void updateMappings(PropertyMappingData mappingData) throws PropertyMappingException;
}
