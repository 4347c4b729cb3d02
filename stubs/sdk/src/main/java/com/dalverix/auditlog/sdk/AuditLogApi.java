/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.auditlog.sdk;

import com.dalverix.auditlog.sdk.pto.CreateLogRecordCommandPTO;

/** Audit log of a project. */
public interface AuditLogApi extends AutoCloseable {
    /** @return the uid of the stored record */
    String createProjectLevelLogRecord(String projectUid, CreateLogRecordCommandPTO command);

    @Override
    void close();
}
