/*
 * Enumerates four progress states: new, in progress, completed and error.
 */
package com.dalverix.aem.connector.automation.impl.republish;

public enum AutoRepublishStatus {

    NEW,

    IN_PROGRESS,

    COMPLETED,

    ERROR
}
