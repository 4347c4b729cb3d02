/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.filetranslations.v2.FileTranslationsApi;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadPTO;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtRequest;
import com.dalverix.api.filetranslations.v2.pto.mt.MtResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtState;
import com.dalverix.api.filetranslations.v2.pto.mt.MtStatusResponse;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.api.v2.client.exception.client.ValidationErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Machine translation of single files: each progress poll moves a request one step (QUEUED, PROCESSING, COMPLETED).
 * A file whose content holds FAIL_MARKER fails; one holding STALL_MARKER stays QUEUED.
 */
public class FileTranslationsApiImpl extends ApiBase implements FileTranslationsApi {

    public static final String FAIL_MARKER = "[mt-fail]";
    public static final String STALL_MARKER = "[mt-stall]";

    public FileTranslationsApiImpl(Session session) {
        super(session);
    }

    @Override
    public FileUploadResponse uploadFile(String accountUid, FileUploadPTO upload) {
        Platform.MtFile file = new Platform.MtFile();
        try (InputStream in = upload.getFile()) {
            file.content = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.accountUid = accountUid;
        String fileUid = Platform.newUid();
        return inAccount(accountUid, () -> {
            platform.mtFiles.put(fileUid, file);
            return new FileUploadResponse(fileUid);
        });
    }

    @Override
    public MtResponse mtFile(String accountUid, String fileUid, MtRequest request) {
        return inAccount(accountUid, () -> {
            Platform.MtFile file = file(accountUid, fileUid, null);
            if (request.getTargetLocaleIds() == null || request.getTargetLocaleIds().isEmpty()) {
                throw new ValidationErrorException("target.locales.required", "No target locale given");
            }
            file.mtUid = Platform.newUid();
            file.targetLocaleIds = new ArrayList<>(request.getTargetLocaleIds());
            file.state = new String(file.content, StandardCharsets.UTF_8).contains(FAIL_MARKER) ? MtState.FAILED : MtState.QUEUED;
            return new MtResponse(file.mtUid);
        });
    }

    @Override
    public MtStatusResponse getMtProgress(String accountUid, String fileUid, String mtUid) {
        return inAccount(accountUid, () -> {
            Platform.MtFile file = file(accountUid, fileUid, mtUid);
            MtState state = file.state;
            boolean stalled = new String(file.content, StandardCharsets.UTF_8).contains(STALL_MARKER);
            file.state = stalled ? state : state == MtState.QUEUED ? MtState.PROCESSING : state == MtState.PROCESSING ? MtState.COMPLETED : state;
            return new MtStatusResponse(state);
        });
    }

    @Override
    public InputStream downloadTranslatedFile(String accountUid, String fileUid, String mtUid, String targetLocaleId) {
        return inAccount(accountUid, () -> {
            Platform.MtFile file = file(accountUid, fileUid, mtUid);
            if (file.state != MtState.COMPLETED) {
                throw new ValidationErrorException("mt.not.completed", "Translation " + mtUid + " is " + file.state);
            }
            if (!file.targetLocaleIds.contains(targetLocaleId)) {
                throw new NotFoundErrorException("Locale " + targetLocaleId + " not requested for " + mtUid);
            }
            return new ByteArrayInputStream(PseudoTranslator.translate(file.content, targetLocaleId));
        });
    }

    @Override
    public void cancelMt(String accountUid, String fileUid, String mtUid) {
        inAccount(accountUid, () -> {
            Platform.MtFile file = file(accountUid, fileUid, mtUid);
            file.state = file.state == MtState.COMPLETED ? file.state : MtState.CANCELED;
            return file;
        });
    }

    /** The uploaded file; with an mtUid, that machine translation must be the file's. */
    private Platform.MtFile file(String accountUid, String fileUid, String mtUid) {
        Platform.MtFile file = platform.mtFiles.get(fileUid);
        if (file == null || !file.accountUid.equals(accountUid)) {
            throw new NotFoundErrorException("File not found: " + fileUid);
        }
        if (mtUid != null && !mtUid.equals(file.mtUid)) {
            throw new NotFoundErrorException("Machine translation not found: " + mtUid);
        }
        return file;
    }
}
