package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * Marks request validation failures. As a subclass of DalverixException, it must be caught before
 * its parent.
 */
public class DalverixValidationException extends DalverixException {

    public DalverixValidationException(String message) {
        super(message);
    }

    public DalverixValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
