/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.jobs.facade.sdk;

import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.api.stub.JobFacadeApiImpl;
import com.dalverix.api.stub.Session;

public class JobFacadeApiFactory extends AbstractApiFactory<JobFacadeApi> {
    @Override
    protected Class<JobFacadeApi> getApiClass() {
        return JobFacadeApi.class;
    }

    @Override
    protected JobFacadeApi createApi(Session session) {
        return new JobFacadeApiImpl(session);
    }
}
