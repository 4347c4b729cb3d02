/*
 * Reports whether a proxy is used, its host and port, and optional credentials.
 */
package com.dalverix.aem.connector.core;

public interface NetworkSettings {
    boolean isProxyEnabled();

    String getProxyHost();

    Integer getProxyPort();

    boolean requireProxyAuthentication();

    String getProxyUser();

    String getProxyPassword();
}
