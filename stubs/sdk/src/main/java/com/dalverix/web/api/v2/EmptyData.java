/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.web.api.v2;

/** Answer without data. */
public class EmptyData implements ResponseData {
}
