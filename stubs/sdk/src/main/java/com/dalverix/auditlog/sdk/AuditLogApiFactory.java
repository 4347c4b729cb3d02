/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.auditlog.sdk;

import com.dalverix.api.stub.AccountApisImpl;
import com.dalverix.api.stub.Session;
import com.dalverix.api.v2.client.AbstractApiFactory;

public class AuditLogApiFactory extends AbstractApiFactory<AuditLogApi> {
    @Override
    protected AuditLogApi createApi(Session session) {
        return new AccountApisImpl(session);
    }
}
