/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.jobs.facade.sdk.pto;

public enum JobStatus {
    AWAITING_AUTHORIZATION, IN_PROGRESS, COMPLETED, CANCELLED, CLOSED, DELETED
}
