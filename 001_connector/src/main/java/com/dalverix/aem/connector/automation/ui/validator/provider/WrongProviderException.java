package com.dalverix.aem.connector.automation.ui.validator.provider;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * Thrown when the Assets or Sites post-edit provider is not Dalverix.
 */
public class WrongProviderException extends DalverixException{
    public WrongProviderException(String message) {
        super(message);
    }
}
