/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client.exception.client;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

/** 404: an unknown project, job, batch, file or locale. */
public class NotFoundErrorException extends RestApiRuntimeException {
    public NotFoundErrorException(String message) {
        super("NOT_FOUND_ERROR", message);
    }
}
