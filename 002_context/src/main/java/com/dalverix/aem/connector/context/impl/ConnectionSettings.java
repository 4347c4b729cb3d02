package com.dalverix.aem.connector.context.impl;

/**
 * Container of the configuration details required for establishing connection with CMS GATEWay
 */
public interface ConnectionSettings {

    /**
     * @return default project identifier to connect to
     */
    String getProjectId();

    /**
     * @return Dalverix user identifier
     */
    String getUserIdentifier();

    /**
     * @return Dalverix token secret
     */
    String getTokenSecret();
}
