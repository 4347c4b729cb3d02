/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2;

import com.dalverix.api.stub.FileTranslationsApiImpl;
import com.dalverix.api.stub.Session;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.api.v2.client.ClientFactory;

public class FileTranslationsApiFactory extends AbstractApiFactory<FileTranslationsApi> {
    public FileTranslationsApiFactory(ClientFactory clientFactory) {
        super(clientFactory);
    }

    @Override
    protected FileTranslationsApi createApi(Session session) {
        return new FileTranslationsApiImpl(session);
    }
}
