/*
 * Action type names sent with audit log records, via name().
 */
package com.dalverix.aem.connector.core.impl.integration.platform.auditlog;

public enum ActionTypes {
    START_DALVERIX_WORKFLOW,
}
