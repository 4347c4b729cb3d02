/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2.pto.mt;

public enum MtState {
    QUEUED, PROCESSING, COMPLETED, FAILED, CANCELED
}
