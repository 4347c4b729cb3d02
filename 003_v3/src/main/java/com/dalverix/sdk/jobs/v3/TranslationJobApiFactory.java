/*
 * Gives AbstractApiFactory the TranslationJobApi class so it can build clients for the main job
 * endpoints.
 */
package com.dalverix.sdk.jobs.v3;

import com.dalverix.api.external.client.AbstractApiFactory;

public class TranslationJobApiFactory extends AbstractApiFactory<TranslationJobApi> {

    @Override
    protected Class<TranslationJobApi> getApiClass() {
        return TranslationJobApi.class;
    }
}
