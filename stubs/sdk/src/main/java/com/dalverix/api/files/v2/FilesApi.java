/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.files.v2;

import com.dalverix.api.files.v2.pto.FileItemPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.GetRecentlyPublishedFilesPTO;
import com.dalverix.api.files.v2.pto.RecentlyPublishedFileItemPTO;
import com.dalverix.api.files.v2.pto.RetrievalType;
import com.dalverix.api.v2.response.ListResponse;

import java.io.InputStream;

/** Files of a project. */
public interface FilesApi extends AutoCloseable {
    /** Error key of the ValidationErrorException raised while an uploaded file is still being ingested. */
    String ERROR_FILE_LOCKED = "file.locked";

    FileLocaleStatusResponse getFileLocaleStatus(String projectId, String fileUri, String localeId);

    /** The file as a whole; like getFileLocaleStatus, raises ERROR_FILE_LOCKED while ingesting and NotFoundErrorException if unknown. */
    FileItemPTO getFile(String projectId, String fileUri);

    InputStream downloadTranslatedFile(String projectId, String fileUri, String localeId, RetrievalType retrievalType);

    void deleteFile(String projectId, String fileUri);

    ListResponse<FileItemPTO> getFilesList(String projectId);

    ListResponse<RecentlyPublishedFileItemPTO> getRecentlyPublishedFiles(String projectId, GetRecentlyPublishedFilesPTO query);

    @Override
    void close();
}
