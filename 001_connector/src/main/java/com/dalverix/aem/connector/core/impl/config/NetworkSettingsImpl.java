/*
 * Reads the six proxy properties once, in activate, normalises them into fields and serves them
 * unchanged through the getters. Blank or invalid values become false or null, so callers test for
 * null instead of parsing strings.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.dalverix.aem.connector.core.NetworkSettings;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * Proxy settings shared by every outgoing connection to Dalverix (platform API, logging, context
 * gateway). The proxy is off by default.
 */
@Service(NetworkSettings.class)
@Component(label = "Dalverix - Network Settings (Touch)", immediate = true, metatype = true,
        description = "Proxy used by the connector for all connections to Dalverix.")
public class NetworkSettingsImpl implements NetworkSettings {
    /**
     * Each constant is a configuration key, and its annotation gives the label and default shown
     * in the configuration form.
     */
    @Property(label = "Use proxy", boolValue = false)
    private static final String PROXY_ENABLED = "proxy.enabled";
    @Property(label = "Proxy host")
    private static final String PROXY_HOST = "proxy.host";
    @Property(label = "Proxy port", description = "Required when the proxy is used.")
    private static final String PROXY_PORT = "proxy.port";
    @Property(label = "Proxy requires authentication", boolValue = false)
    private static final String PROXY_AUTHENTICATION = "proxy.authentication.required";
    @Property(label = "Proxy user")
    private static final String PROXY_USER = "proxy.user";
    @Property(label = "Proxy password", passwordValue = "")
    private static final String PROXY_PASSWORD = "proxy.password";

    private boolean proxyEnabled;
    private String proxyHost;
    private Integer proxyPort;
    private boolean proxyAuthentication;
    private String proxyUser;
    private String proxyPassword;

    @Activate
    protected void activate(Map<String, Object> properties) {
        // A missing value, or one that does not read as true, becomes false.
        proxyEnabled = PropertiesUtil.toBoolean(properties.get(PROXY_ENABLED), false);
        // The host is trimmed, and a blank host becomes null.
        proxyHost = StringUtils.trimToNull(PropertiesUtil.toString(properties.get(PROXY_HOST), null));
        // -1 marks a missing or unparsable port. Only positive values are kept, so "0", "-5" and a
        // missing port give null, while "8080" gives 8080.
        int port = PropertiesUtil.toInteger(properties.get(PROXY_PORT), -1);
        proxyPort = port > 0 ? port : null;
        proxyAuthentication = PropertiesUtil.toBoolean(properties.get(PROXY_AUTHENTICATION), false);
        proxyUser = StringUtils.trimToNull(PropertiesUtil.toString(properties.get(PROXY_USER), null));
        // Not trimmed, unlike host and user, so spaces stay part of the password. Only an empty
        // value becomes null.
        proxyPassword = StringUtils.defaultIfEmpty(PropertiesUtil.toString(properties.get(PROXY_PASSWORD), null), null);
    }

    @Override
    public boolean isProxyEnabled() {
        // Every getter returns false or null until activate has run.
        return proxyEnabled;
    }

    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    @Override
    public Integer getProxyPort() {
        return proxyPort;
    }

    @Override
    public boolean requireProxyAuthentication() {
        return proxyAuthentication;
    }

    @Override
    public String getProxyUser() {
        return proxyUser;
    }

    @Override
    public String getProxyPassword() {
        return proxyPassword;
    }
}
