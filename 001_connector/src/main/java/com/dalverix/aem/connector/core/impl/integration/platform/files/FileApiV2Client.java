/*
 * Adapts the SDK FilesApi to FileApiClient. Each call goes through ApiExceptionMapper with a
 * message naming the file, locale and project involved. Most methods take the project id as an
 * argument; the single-argument status lookup uses the project captured at construction.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.files;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiExceptionMapper;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClient;
import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.files.v2.pto.FileItemPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.RetrievalType;

import java.io.InputStream;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Wraps the Files API of one configuration; SDK errors become the connector exceptions (see
 * ApiExceptionMapper). This client owns the FilesApi and closes it in close().
 */
class FileApiV2Client implements FileApiClient {
    private final FilesApi filesApi;
    private final String projectId;

    FileApiV2Client(FilesApi filesApi, String projectId) {
        // Fails at construction rather than on the first call when no FilesApi is supplied.
        this.filesApi = Objects.requireNonNull(filesApi);
        this.projectId = projectId;
    }

    @Override
    public FileLocaleStatusResponse getFileStatus(String projectId, String localeId, String fileUri) throws DalverixException {
        // The SDK takes the file URI before the locale, the reverse of this method's parameter
        // order. The message string is built before the call, whether or not the call fails.
        return ApiExceptionMapper.call("Failed to get status of fileUri=\"" + fileUri + "\" locale=\""
                + localeId + "\" projectId=\"" + projectId + "\".", () -> filesApi.getFileLocaleStatus(projectId, fileUri, localeId));
    }

    @Override
    public FileItemPTO getFileStatus(String fileUri) throws DalverixException {
        // Returns the file's item with no locale, looked up in the project given at construction.
        return ApiExceptionMapper.call("Failed to get status of fileUri=\"" + fileUri + "\" projectId=\""
                + projectId + "\".", () -> filesApi.getFile(projectId, fileUri));
    }

    @Override
    public InputStream getFile(String projectId, String localeId, String fileUri, RetrievalType retrievalType) throws DalverixException {
        // retrievalType is passed unchanged to the SDK download.
        return ApiExceptionMapper.call("Failed to download fileUri=\"" + fileUri + "\" locale=\""
                + localeId + "\" projectId=\"" + projectId + "\".", () -> filesApi.downloadTranslatedFile(projectId, fileUri, localeId, retrievalType));
    }

    @Override
    public void deleteFile(String projectId, String fileUri) throws DalverixException {
        ApiExceptionMapper.run("Failed to delete fileUri=\"" + fileUri + "\" projectId=\""
                + projectId + "\".", () -> filesApi.deleteFile(projectId, fileUri));
    }

    @Override
    public Collection<String> getFilesList(String projectId) throws DalverixException {
        // Returns only the URI of each item in the listing. The mapping runs inside the supplier,
        // so SDK errors raised while reading the items are mapped too.
        return ApiExceptionMapper.call("Failed to list files of projectId=\"" + projectId + "\".",
                () -> filesApi.getFilesList(projectId).getItems().stream().map(FileItemPTO::getFileUri).collect(Collectors.toList()));
    }

    @Override
    public void close() {
        // Releases the FilesApi passed to the constructor.
        filesApi.close();
    }
}
