/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client.exception.client;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

/** 400: the request is refused; the error key names the reason. */
public class ValidationErrorException extends RestApiRuntimeException {
    public ValidationErrorException(String key, String message) {
        super(key, message);
    }
}
