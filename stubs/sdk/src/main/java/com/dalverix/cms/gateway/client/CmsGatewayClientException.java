/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.cms.gateway.client;

/** Failure of the CMS gateway client (connection, authentication or upload). */
public class CmsGatewayClientException extends Exception {
    public CmsGatewayClientException(String message) {
        super(message);
    }

    public CmsGatewayClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
