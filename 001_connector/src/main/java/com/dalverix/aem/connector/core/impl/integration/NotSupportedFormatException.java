package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * Thrown when content comes in a format that cannot be sent for translation; the object is then
 * skipped rather than failed.
 */
public class NotSupportedFormatException extends DalverixException {
    public NotSupportedFormatException(String message) {
        super(message);
    }

    public NotSupportedFormatException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
