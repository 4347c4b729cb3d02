package com.dalverix.aem.connector.context.impl.resources;

/**
 * Facade to ensure loading of resource from CMs instance.
 */
public interface ResourceLoader {
    /**
     * Prepares stream to get resource.
     * @param urlStr url of resource
     * @return representation of resource stream
     * @throws ResourceLoadingException if connection issue happens
     */
    ResourceStream loadResource(String urlStr) throws ResourceLoadingException;

    String getWcmmode();

    /**
     * Default used when a request carries no takePreviewFromSource parameter.
     */
    boolean takePreviewFromSource();
}
