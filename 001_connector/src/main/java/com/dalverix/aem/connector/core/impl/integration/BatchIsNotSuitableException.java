/*
 * DalverixException subtype with no state of its own; both constructors pass the message, and
 * optionally a cause, to the parent.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

public class BatchIsNotSuitableException extends DalverixException {
    public BatchIsNotSuitableException(String message) {
        super(message);
    }

    public BatchIsNotSuitableException(String message, Throwable cause) {
        super(message, cause);
    }
}
