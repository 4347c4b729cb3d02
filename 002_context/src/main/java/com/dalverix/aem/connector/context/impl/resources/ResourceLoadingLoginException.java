/*
 * Checked ResourceLoadingException subtype that callers can catch on its own; both constructors
 * pass the message and an optional IOException cause to the base.
 */
package com.dalverix.aem.connector.context.impl.resources;

import java.io.IOException;

public class ResourceLoadingLoginException extends ResourceLoadingException {
    public ResourceLoadingLoginException(String message) {
        super(message);
    }

    public ResourceLoadingLoginException(String message, IOException e) {
        super(message, e);
    }

}
