/*
 * Signals that the cloud configuration's Assets or Sites translation method is not human
 * translation.
 */
package com.dalverix.aem.connector.automation.ui.validator.provider;

import com.dalverix.aem.connector.core.DalverixException;

public class WrongTranslationMethodException extends DalverixException{

    public WrongTranslationMethodException(String message) {
        super(message);
    }
}
