/*
 * Sends a titled notification about a content path to users.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import org.apache.sling.api.resource.ResourceResolver;

public interface InboxNotificationService {
    void sendNotification(ResourceResolver resourceResolver, String title, String message, String contentPath);
}
