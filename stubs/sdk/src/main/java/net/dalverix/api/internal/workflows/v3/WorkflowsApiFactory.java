/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.workflows.v3;

import com.dalverix.api.stub.Session;
import com.dalverix.api.stub.AccountApisImpl;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

public class WorkflowsApiFactory extends AbstractApiFactory<WorkflowsApi> {
    public WorkflowsApiFactory(ClientFactory clientFactory) {
        super(clientFactory);
    }

    @Override
    protected WorkflowsApi createApi(Session session) {
        return new AccountApisImpl(session);
    }
}
