/*
 * Immutable holder of four strings that ConfigInfoProvider fills and ConfigInfoServlet writes back
 * to the caller; every field is final and is only read through its getter.
 */
package com.dalverix.aem.connector.automation.impl;

public class ConfigInfo {
    private final String configPath;
    private final String projectId;
    private final String projectName;
    private final String sourceLocale;

    /**
     * No argument is checked, so a null is stored as given and returned unchanged by its getter.
     */
    public ConfigInfo(String configPath, String projectId, String projectName, String sourceLocale) {
        this.configPath = configPath;
        this.projectId = projectId;
        this.projectName = projectName;
        this.sourceLocale = sourceLocale;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getProjectId(){
        return projectId;
    }

    public String getProjectName(){
        return projectName;
    }

    public String getSourceLocale(){
        return sourceLocale;
    }
}
