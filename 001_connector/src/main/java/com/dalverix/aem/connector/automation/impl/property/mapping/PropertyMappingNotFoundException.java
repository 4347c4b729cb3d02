/*
 * Property-mapping subtype for a missing mapping, which can only be built with both a message and
 * a cause.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping;

public class PropertyMappingNotFoundException extends PropertyMappingException {

    public PropertyMappingNotFoundException(String message, Exception cause) {
        super(message, cause);
    }
}
