/*
 * Checked ResourceLoadingException subtype that callers can catch on its own; both constructors
 * pass the message and an optional IOException cause to the base.
 */
package com.dalverix.aem.connector.context.impl.resources;

import java.io.IOException;

public class ResourceLoadingCredentialsException extends ResourceLoadingException {
    public ResourceLoadingCredentialsException(String message) {
        super(message);
    }

    public ResourceLoadingCredentialsException(String message, IOException e) {
        super(message, e);
    }
}
