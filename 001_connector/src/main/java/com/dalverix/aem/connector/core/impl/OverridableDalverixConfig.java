/*
 * Wraps another DalverixConfig and forwards each of its six methods to it unchanged, so every
 * answer, including isValid and isReadOnly, comes from the wrapped config.
 */
package com.dalverix.aem.connector.core.impl;

import com.dalverix.aem.connector.core.DalverixConfig;

import java.util.Set;

final class OverridableDalverixConfig implements DalverixConfig {

    private final DalverixConfig config;

    /**
     * The config is stored as given; if it is null, every call throws NullPointerException.
     */
    OverridableDalverixConfig(DalverixConfig config) {
        this.config = config;
    }

    @Override
    public String getProjectId() {
        return config.getProjectId();
    }

    @Override
    public String getUserIdentifier() {
        return config.getUserIdentifier();
    }

    @Override
    public String getTokenSecret() {
        return config.getTokenSecret();
    }

    @Override
    public Set<String> mapDalverixCodeToLocale(String dalverixLocaleCode) {
        return config.mapDalverixCodeToLocale(dalverixLocaleCode);
    }

    @Override
    public boolean isValid() {
        return config.isValid();
    }

    @Override
    public boolean isReadOnly() {
        return config.isReadOnly();
    }

}
