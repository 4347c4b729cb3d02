/*
 * Declares reading and replacing named property-mapping contexts and looking up the rule for one
 * node property. A missing context comes back as an empty Optional, while getRuleByProperty
 * returns the rule itself. Lookup that takes inheritance into account is a separate call from
 * plain getContext.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping;

import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingContext;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingRule;

import java.util.Optional;

public interface PropertyMappingService {

    Optional<PropertyMappingContext> getContext(String name) throws PropertyMappingException;

    void updateContext(PropertyMappingContext mapping) throws PropertyMappingException;

    PropertyMappingRule getRuleByProperty(String nodePath, String propertyName, String propertyValue) throws PropertyMappingException;

    Optional<PropertyMappingContext> getContextRulesRespectInheritance(String name) throws PropertyMappingException;
}
