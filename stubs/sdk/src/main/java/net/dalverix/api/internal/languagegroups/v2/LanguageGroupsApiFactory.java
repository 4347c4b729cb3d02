/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.languagegroups.v2;

import com.dalverix.api.stub.AccountApisImpl;
import com.dalverix.api.stub.Session;
import com.dalverix.api.v2.client.AbstractApiFactory;

public class LanguageGroupsApiFactory extends AbstractApiFactory<LanguageGroupsApi> {
    @Override
    protected LanguageGroupsApi createApi(Session session) {
        return new AccountApisImpl(session);
    }
}
