/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.web.api.v2;

/** Marker of the data part of a platform JSON answer. */
public interface ResponseData {
}
