/*
 * Wraps the internal Files API to return the string hashcodes of one uploaded file and to close
 * that API. The result is an empty list when there is no response or no strings. Failures from the
 * REST layer come back as a checked DalverixException.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.internalfile;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.InternalFileApiClient;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.dalverix.api.internal.files.v2.FilesApi;
import net.dalverix.api.internal.files.v2.pto.FileStringPTO;
import net.dalverix.api.internal.files.v2.pto.FileStringsResponse;

import org.apache.commons.collections4.CollectionUtils;

class InternalFileApiV1Client implements InternalFileApiClient {
    private final FilesApi filesApi;

    InternalFileApiV1Client(FilesApi filesApi) {
        // Fails fast at construction, so getFileStringHashcodes and close never meet a null API.
        this.filesApi = Objects.requireNonNull(filesApi);
    }

    @Override
    public List<String> getFileStringHashcodes(String projectUid, String fileUri) throws DalverixException {
        try {
            final FileStringsResponse response = filesApi.getFileStrings(projectUid, fileUri);
            // A null response and an empty string list are treated the same: the caller gets an
            // empty, immutable list rather than null.
            if ((response == null) || CollectionUtils.isEmpty(response.getStrings())) {
                return Collections.emptyList();
            }
            // Strings whose hashcode is null are dropped, so the list can be shorter than the
            // string list, down to empty.
            return response.getStrings().stream()
                .map(FileStringPTO::getHashcode)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        } catch (final RestApiRuntimeException e) {
            // Turns the unchecked REST failure into a checked DalverixException and keeps the
            // cause. The message names both identifiers so the failing file can be found in the
            // logs.
            throw new DalverixException(
                "Failed to get strings of fileUri=\"" + fileUri + "\" projectUid=\""
                    + projectUid + "\".", e);
        }
    }

    @Override
    public void close() throws Exception {
        filesApi.close();
    }
}
