/*
 * Stamps each outgoing request with a fixed service-origin header.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.filetranslations;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

public class FileTranslationClientRequestFilter implements ClientRequestFilter {
  final static String SERVICE_ORIGIN_HEADER = "X-SL-ServiceOrigin";
  final static String SERVICE_ORIGIN_VALUE = "aem_touch";

  @Override
  public void filter(ClientRequestContext aRequestContext) throws IOException {
    // putSingle replaces any earlier values, so the request carries exactly one origin value even
    // if the header was already set.
    aRequestContext.getHeaders().putSingle(SERVICE_ORIGIN_HEADER, SERVICE_ORIGIN_VALUE);
  }
}
