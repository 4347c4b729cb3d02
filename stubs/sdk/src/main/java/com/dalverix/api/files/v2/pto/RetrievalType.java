/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.files.v2.pto;

public enum RetrievalType {
    PUBLISHED, PSEUDO
}
