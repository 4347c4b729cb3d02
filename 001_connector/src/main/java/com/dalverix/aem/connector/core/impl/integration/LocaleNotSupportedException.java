/*
 * DalverixException subtype that only passes a message to its parent unchanged.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

public class LocaleNotSupportedException extends DalverixException {
    public LocaleNotSupportedException(String message) {
        super(message);
    }
}
