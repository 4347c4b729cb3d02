/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import java.util.function.Function;
import java.util.function.Supplier;

/** Base of the API objects: calls run under the platform's lock after the access check. */
abstract class ApiBase implements AutoCloseable {
    final Session session;
    final Platform platform;

    ApiBase(Session session) {
        this.session = session;
        this.platform = session.platform;
    }

    <R> R inProject(String projectUid, Function<Platform.Seed.Project, R> body) {
        synchronized (platform) {
            return body.apply(platform.project(session, projectUid));
        }
    }

    <R> R inAccount(String accountUid, Supplier<R> body) {
        synchronized (platform) {
            platform.account(session, accountUid);
            return body.get();
        }
    }

    @Override
    public void close() {
    }
}
