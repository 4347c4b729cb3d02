/*
 * Exposes project id, user, token secret, validity and read-only flags.
 */
package com.dalverix.aem.connector.core;

public interface DalverixCredentials {
    String getProjectId();
    String getUserIdentifier();
    String getTokenSecret();

    boolean isValid();
    boolean isReadOnly();
}
