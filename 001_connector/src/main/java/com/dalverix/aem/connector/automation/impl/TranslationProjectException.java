/*
 * Checked exception for translation project failures, carrying a message and optionally the
 * underlying cause.
 */
package com.dalverix.aem.connector.automation.impl;

public class TranslationProjectException extends Exception {
    public TranslationProjectException(final String message) {
        super(message);
    }

    public TranslationProjectException(final String message, final Throwable e) {
        super(message, e);
    }
}
