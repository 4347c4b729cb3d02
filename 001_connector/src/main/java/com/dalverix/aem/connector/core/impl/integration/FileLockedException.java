package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * A subclass, so callers can catch a locked file apart from other DalverixException failures.
 */
public class FileLockedException extends DalverixException {

    public FileLockedException(final String message) {
        super(message);
    }

    public FileLockedException(final String message, final Throwable t) {
        super(message, t);
    }
}
