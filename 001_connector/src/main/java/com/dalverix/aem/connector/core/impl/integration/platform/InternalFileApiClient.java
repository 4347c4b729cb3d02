/*
 * Fetches the string hashcodes of one file, named by URI, within a project.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;

import java.util.List;

public interface InternalFileApiClient extends AutoCloseable {
  List<String> getFileStringHashcodes(String projectUid, String fileUri) throws DalverixException;
}
