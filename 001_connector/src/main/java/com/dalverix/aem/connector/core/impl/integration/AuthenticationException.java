package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * Thrown when the platform rejects the configured credentials.
 */
public class AuthenticationException extends DalverixException {
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
