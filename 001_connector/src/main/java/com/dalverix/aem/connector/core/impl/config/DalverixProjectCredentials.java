/*
 * Holds immutable credentials for one project and one locale. JcrDalverixCloudConfig fills
 * instances through Gson from its multiLocaleConfig JSON and keys them by the locale field.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;

import org.apache.commons.lang3.StringUtils;

public class DalverixProjectCredentials implements DalverixProjectLocaleCredentials {
    /**
     * Gson sets these fields by name through reflection, so the JSON keys must be locale,
     * projectId, userIdentifier and tokenSecret.
     */
    private final String locale;
    private final String projectId;
    private final String userIdentifier;
    /**
     * Stored in protected form. The JCR wrappers call unprotect on it when it is read.
     */
    private final String tokenSecret;

    public DalverixProjectCredentials(String projectId, String userIdentifier, String tokenSecret, String locale) {
        this.projectId = projectId;
        this.userIdentifier = userIdentifier;
        this.tokenSecret = tokenSecret;
        this.locale = locale;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public String getUserIdentifier() {
        return userIdentifier;
    }

    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    /**
     * All four values must be non-empty, including the locale, which the cloud-config checks do
     * not test.
     */
    @Override
    public boolean isValid() {
        return StringUtils.isNotEmpty(projectId)
                && StringUtils.isNotEmpty(userIdentifier)
                && StringUtils.isNotEmpty(tokenSecret)
                && StringUtils.isNotEmpty(locale);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getLocale() {
        return locale;
    }
}
