/*
 * Wraps a FileTranslationsApi instance and forwards each connector call to it with the same
 * arguments, returning the API's result unchanged. The only change is to failures: a
 * RestApiRuntimeException becomes a checked DalverixException whose message lists the account,
 * file, MT run and locale ids the call used. Other runtime exceptions pass through untouched.
 * Closing this client closes the wrapped API, so one instance serves until its owner closes it.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.filetranslations;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.FileTranslationsApiClient;
import com.dalverix.api.filetranslations.v2.FileTranslationsApi;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadPTO;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtRequest;
import com.dalverix.api.filetranslations.v2.pto.mt.MtResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtStatusResponse;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts FileTranslationsApi to the connector interface. Each RestApiRuntimeException is wrapped
 * in a checked DalverixException that keeps the cause and names the ids involved.
 */
class FileTranslationsApiV2Client implements FileTranslationsApiClient {
  private final static Logger LOGGER = LoggerFactory.getLogger(FileTranslationsApiV2Client.class);

  private final FileTranslationsApi fileTranslationsApi;

  FileTranslationsApiV2Client(FileTranslationsApi aFileTranslationsApi) {
    // requireNonNull fails at construction with a NullPointerException, so the later calls can use
    // the API without a null check.
    fileTranslationsApi = Objects.requireNonNull(aFileTranslationsApi);
  }

  @Override
  public FileUploadResponse uploadFile(String aAccountUid, FileUploadPTO aFileUploadPTO) throws DalverixException {
    try {
      // Only RestApiRuntimeException is caught, and it is kept as the cause so the original
      // failure survives in the stack trace.
      return fileTranslationsApi.uploadFile(aAccountUid, aFileUploadPTO);
    } catch (RestApiRuntimeException e) {
      throw new DalverixException(
          "Failed to upload file to accountUid=\"" + aAccountUid + "\".", e);
    }
  }

  @Override
  public MtResponse mtFile(String aAccountUid, String aFileUid, MtRequest aMtRequest) throws DalverixException {
    try {
      return fileTranslationsApi.mtFile(aAccountUid, aFileUid, aMtRequest);
    } catch (RestApiRuntimeException e) {
      throw new DalverixException("Failed to initiate MT for fileUid=\"" + aFileUid + "\" accountId=\"" + aAccountUid + "\".", e);
    }
  }

  @Override
  public MtStatusResponse getMtProgress(String aAccountUid, String aFileUid, String mtUid) throws DalverixException {
    try {
      return fileTranslationsApi.getMtProgress(aAccountUid, aFileUid, mtUid);
    } catch (RestApiRuntimeException e) {
      throw new DalverixException(
          "Failed to get MT progress for fileUid=\"" + aFileUid + "\" mtUid=\"" + mtUid + "\" accountUid=\"" + aAccountUid + "\".", e);
    }
  }

  @Override
  public InputStream downloadTranslatedFile(String aAccountUid, String aFileUid, String aMtUid, String aTargetLocale) throws DalverixException {
    try {
      // The stream is returned as the API gives it; nothing here reads or closes it, so that is
      // left to the caller.
      return fileTranslationsApi.downloadTranslatedFile(aAccountUid, aFileUid, aMtUid, aTargetLocale);
    } catch (RestApiRuntimeException e) {
      throw new DalverixException(
          "Failed to download translated file fileUid=\"" + aFileUid + "\" for locale=\"" + aTargetLocale + "\" mtUid=\"" + aMtUid + "\" accountUid=\"" + aAccountUid + "\".", e);
    }
  }

  @Override
  public void cancelMt(String aAccountUid, String aFileUid, String aMtUid) throws DalverixException {
    try {
      fileTranslationsApi.cancelMt(aAccountUid, aFileUid, aMtUid);
    } catch (RestApiRuntimeException e) {
      throw new DalverixException("Failed to cancel MT for fileUid=\"" + aFileUid + "\" mtUid=\"" + aMtUid + "\" accountUid=\"" + aAccountUid + "\".", e);
    }
  }

  @Override
  public void close() throws Exception {
    // Any exception from the API's close propagates unwrapped; InstantDalverixPlatformClient
    // catches and logs it.
    fileTranslationsApi.close();
  }
}
