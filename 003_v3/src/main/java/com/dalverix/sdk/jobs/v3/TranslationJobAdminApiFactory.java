/*
 * Gives AbstractApiFactory the TranslationJobAdminApi class so it can build clients for the admin
 * endpoints.
 */
package com.dalverix.sdk.jobs.v3;

import com.dalverix.api.external.client.AbstractApiFactory;

public class TranslationJobAdminApiFactory extends AbstractApiFactory<TranslationJobAdminApi> {

    @Override
    protected Class<TranslationJobAdminApi> getApiClass() {
        return TranslationJobAdminApi.class;
    }
}
