/*
 * Marks a failure while rendering a resource; as a ResourceLoadingException subclass, it is caught
 * through the type ResourceRenderer declares.
 */
package com.dalverix.aem.connector.context.impl.resources.render;

import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;

public class ResourceRenderingException extends ResourceLoadingException {

    public ResourceRenderingException(final String message) {
        super(message);
    }

    public ResourceRenderingException(final String message, final Exception cause) {
        super(message, cause);
    }
}
