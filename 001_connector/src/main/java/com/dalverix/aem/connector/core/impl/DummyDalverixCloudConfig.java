/*
 * Null-object DalverixCloudConfig. It returns null for every id and the secret, an empty mapping,
 * no supported direction, invalid, and read-only. getForLocale and getForProject return this same
 * instance, so narrowing it always yields the dummy again. The collection getters return empty
 * collections rather than null.
 */
package com.dalverix.aem.connector.core.impl;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DummyDalverixCloudConfig implements DalverixCloudConfig {
    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getProjectId() {
        // Callers reading the ids or the secret must handle null here, unlike the collection
        // getters.
        return null;
    }

    @Override
    public String getUserIdentifier() {
        return null;
    }

    @Override
    public String getTokenSecret() {
        return null;
    }

    @Override
    public Map<String, String> getLanguageMapping() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isDirectionSupported(String from, String to) {
        // Returns false without throwing, although the interface allows DalverixException.
        return false;
    }

    @Override
    public Set<String> mapDalverixCodeToLocale(String dalverixCode) {
        return Collections.emptySet();
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public DalverixCloudConfig getForLocale(String locale) {
        return this;
    }

    @Override
    public DalverixCloudConfig getForProject(String projectUid) {
        return this;
    }

    @Override
    public List<DalverixProjectLocaleCredentials> getLocaleProjectConfigs() {
        return Collections.emptyList();
    }
}
