package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.api.files.v2.pto.FileItemPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.RetrievalType;

import java.io.InputStream;
import java.util.Collection;

/**
 * File API operations keyed by project id. Extends AutoCloseable, so callers should close each
 * client, for example with try-with-resources.
 */
public interface FileApiClient extends AutoCloseable {

    FileLocaleStatusResponse getFileStatus(String projectId, String localeId, String fileUri) throws DalverixException;

    /**
     * File-level check in the client's own project: fails with FileLockedException while the file is
     * still being ingested and with NotFoundException if it is unknown.
     */
    FileItemPTO getFileStatus(String fileUri) throws DalverixException;

    InputStream getFile(String projectId, String localeId, String fileUri, RetrievalType retrievalType) throws DalverixException;

    void deleteFile(String projectId, String fileUri) throws DalverixException;

    Collection<String> getFilesList(String projectId) throws DalverixException;

}
