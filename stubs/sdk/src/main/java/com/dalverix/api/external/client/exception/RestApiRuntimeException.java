/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.external.client.exception;

/** Base of every error the platform APIs raise. */
public class RestApiRuntimeException extends RuntimeException {
    public RestApiRuntimeException(String message) {
        super(message);
    }
}
