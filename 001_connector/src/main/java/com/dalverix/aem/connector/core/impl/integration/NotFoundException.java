package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * Thrown when the platform does not know the requested project, file or job; the SDK's
 * NotFoundErrorException is kept as the cause.
 */
public class NotFoundException extends DalverixException {
    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
