/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.files.v2;

import com.dalverix.api.stub.ProjectApisImpl;
import com.dalverix.api.stub.Session;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

public class FilesApiFactory extends AbstractApiFactory<FilesApi> {
    public FilesApiFactory(ClientFactory clientFactory) {
        super(clientFactory);
    }

    @Override
    protected FilesApi createApi(Session session) {
        return new ProjectApisImpl(session);
    }
}
