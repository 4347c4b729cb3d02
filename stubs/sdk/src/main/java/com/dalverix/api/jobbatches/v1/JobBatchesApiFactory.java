/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.jobbatches.v1;

import com.dalverix.api.stub.JobBatchesApiImpl;
import com.dalverix.api.stub.Session;
import com.dalverix.api.v2.client.AbstractApiFactory;

public class JobBatchesApiFactory extends AbstractApiFactory<JobBatchesApi> {
    @Override
    protected JobBatchesApi createApi(Session session) {
        return new JobBatchesApiImpl(session);
    }
}
