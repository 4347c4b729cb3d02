/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.filetranslations.v2;

import com.dalverix.api.filetranslations.v2.pto.file.FileUploadPTO;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtRequest;
import com.dalverix.api.filetranslations.v2.pto.mt.MtResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtStatusResponse;

import java.io.InputStream;

/** Machine translation of single files, per account. */
public interface FileTranslationsApi extends AutoCloseable {
    FileUploadResponse uploadFile(String accountUid, FileUploadPTO file);

    MtResponse mtFile(String accountUid, String fileUid, MtRequest request);

    MtStatusResponse getMtProgress(String accountUid, String fileUid, String mtUid);

    InputStream downloadTranslatedFile(String accountUid, String fileUid, String mtUid, String targetLocaleId);

    void cancelMt(String accountUid, String fileUid, String mtUid);

    @Override
    void close();
}
