package com.dalverix.aem.connector.core;

import java.util.List;
import java.util.Map;

public interface DalverixCloudConfig extends DalverixConfig {
    String getPath();
    Map<String, String> getLanguageMapping();
    /**
     * Unlike the other getters on this interface, this check can throw DalverixException.
     */
    boolean isDirectionSupported(String from, String to) throws DalverixException;

    DalverixCloudConfig getForLocale(String locale);
    DalverixCloudConfig getForProject(String projectUid);

    List<DalverixProjectLocaleCredentials> getLocaleProjectConfigs();
}
