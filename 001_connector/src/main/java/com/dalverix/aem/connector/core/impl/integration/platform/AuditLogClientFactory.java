/*
 * Creates an audit log client for one connector configuration.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;

public interface AuditLogClientFactory {

    public AuditLogClient createClient(DalverixConfig connectorConfig);
}
