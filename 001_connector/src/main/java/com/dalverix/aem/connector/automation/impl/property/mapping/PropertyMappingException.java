/*
 * Base exception for property-mapping failures, carrying a message and optionally the underlying
 * cause that the repository wraps.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping;

import com.dalverix.aem.connector.core.DalverixException;

public class PropertyMappingException extends DalverixException {

    public PropertyMappingException(String message) {
        super(message);
    }

    public PropertyMappingException(String message, Exception cause) {
        super(message, cause);
    }
}
