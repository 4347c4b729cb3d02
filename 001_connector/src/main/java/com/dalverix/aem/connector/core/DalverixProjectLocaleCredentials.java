/*
 * Adds a locale string to the DalverixCredentials getters.
 */
package com.dalverix.aem.connector.core;

public interface DalverixProjectLocaleCredentials extends DalverixCredentials {
    String getLocale();
}
