package com.dalverix.aem.connector.core.impl.integration;

/**
 * Each value allows moving strings for more operations than the one before.
 */
public enum MoveStringsMode {
    NONE, //Moving strings is disabled
    IN_PROGRESS, //Moving strings is enabled, but only during in-progress operation (including importing)
    ALL //Moving strings is enabled, by any operation, including manual
}
