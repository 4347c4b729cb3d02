/*
 * Signals related-asset failures, such as a page with no applied cloud translation configuration.
 */
package com.dalverix.aem.connector.automation.impl.related;

import com.dalverix.aem.connector.core.DalverixException;

public class RelatedAssetsException extends DalverixException {
    public RelatedAssetsException(String message) {
        super(message);
    }

    public RelatedAssetsException(String message, Throwable cause) {
        super(message, cause);
    }
}
