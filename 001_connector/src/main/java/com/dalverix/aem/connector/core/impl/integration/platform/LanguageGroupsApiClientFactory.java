package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixCredentials;

/**
 * Factory for creating instances of {@link LanguageGroupsApiClient}.
 */
public interface LanguageGroupsApiClientFactory {

    /**
     * The returned client is AutoCloseable; callers should close it when done.
     */
    LanguageGroupsApiClient createClient(DalverixCredentials config);

}
