/*
 * Checked exception carrying a message and, through the second constructor, an underlying cause.
 */
package com.dalverix.aem.connector.core;

public class DalverixException extends Exception {
    public DalverixException(String message) {
        super(message);
    }

    public DalverixException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
