/*
 * DalverixException subtype with no state of its own; both constructors pass the message, and
 * optionally a cause, to the parent.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

public class NoTranslatableContentException extends DalverixException {
    public NoTranslatableContentException(String message) {
        super(message);
    }
    public NoTranslatableContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
