/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.projects.v2;

import com.dalverix.api.stub.ProjectApisImpl;
import com.dalverix.api.stub.Session;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

public class ProjectsApiFactory extends AbstractApiFactory<ProjectsApi> {
    public ProjectsApiFactory(ClientFactory clientFactory) {
        super(clientFactory);
    }

    @Override
    protected ProjectsApi createApi(Session session) {
        return new ProjectApisImpl(session);
    }
}
