/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client.exception.client;

import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

/** 401: the user identifier / token secret pair is not accepted. */
public class AuthenticationErrorException extends RestApiRuntimeException {
    public AuthenticationErrorException(String message) {
        super("AUTHENTICATION_ERROR", message);
    }
}
