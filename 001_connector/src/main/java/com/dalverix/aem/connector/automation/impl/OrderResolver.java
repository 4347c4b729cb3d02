/*
 * Returns a next-page name for a page under a given parent.
 */
package com.dalverix.aem.connector.automation.impl;

import org.apache.sling.api.resource.Resource;

public interface OrderResolver {
    String getNextPageName(Resource parent, Resource page);
}
