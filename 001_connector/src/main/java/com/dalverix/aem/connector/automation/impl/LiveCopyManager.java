/*
 * Ends the live relationship for a content path, reporting failure through a checked
 * LiveCopyException.
 */
package com.dalverix.aem.connector.automation.impl;

import com.dalverix.aem.connector.automation.impl.wcm.localization.LiveCopyException;

import org.apache.sling.api.resource.ResourceResolver;

public interface LiveCopyManager {
    void endLiveRelationship(ResourceResolver resourceResolver, String path) throws LiveCopyException;
}
