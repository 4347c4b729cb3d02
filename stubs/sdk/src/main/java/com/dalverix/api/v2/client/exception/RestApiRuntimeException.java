/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client.exception;

import com.dalverix.api.v2.response.Error;

import java.util.Collections;
import java.util.List;

/** An error answer of the platform, with its error entries (key and message). */
public class RestApiRuntimeException extends com.dalverix.api.external.client.exception.RestApiRuntimeException {
    private final List<Error> errors;

    public RestApiRuntimeException(String key, String message) {
        super(message);
        this.errors = Collections.singletonList(new Error(key, message));
    }

    public List<Error> getErrors() {
        return errors;
    }
}
