/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client.exception.client;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

/** 403: the credentials are valid but give no access to the requested project or account. */
public class AuthorizationErrorException extends RestApiRuntimeException {
    public AuthorizationErrorException(String message) {
        super("AUTHORIZATION_ERROR", message);
    }
}
