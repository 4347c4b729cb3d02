/*
 * Contract for turning a path into a ResourceStream, given a server URL; failures are reported as
 * ResourceLoadingException.
 */
package com.dalverix.aem.connector.context.impl.resources.render;

import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;
import com.dalverix.aem.connector.context.impl.resources.ResourceStream;

public interface ResourceRenderer {
    ResourceStream renderResource(final String path, final String serverUrl) throws ResourceLoadingException;
}
