package com.dalverix.aem.connector.context.impl.resources;

import java.io.IOException;

/**
 * Exception is used in order to handle case when requested resource cannot be loaded by some major connection issue.
 */
public class ResourceLoadingConnectionException extends ResourceLoadingException {
    public ResourceLoadingConnectionException(String message) {
        super(message);
    }

    /**
     * Keeps the IOException as the cause, so the underlying connection failure stays available to
     * callers.
     */
    public ResourceLoadingConnectionException(String message, IOException e) {
        super(message, e);
    }
}
