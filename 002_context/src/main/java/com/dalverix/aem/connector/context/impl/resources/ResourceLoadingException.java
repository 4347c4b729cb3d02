package com.dalverix.aem.connector.context.impl.resources;

/**
 * Base exception is used in order to wrap any URL loading specific checked exception.
 */
public class ResourceLoadingException extends Exception {

    public ResourceLoadingException(String message) {
        super(message);
    }

    /**
     * Accepts any Exception as the cause, while the subclasses narrow it to IOException.
     */
    public ResourceLoadingException(String message, Exception e) {
        super(message, e);
    }
}
