/*
 * Declares the account-scoped calls for a file: upload it, start an MT run on it, poll that run,
 * download one target locale's result and cancel that run.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadPTO;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtRequest;
import com.dalverix.api.filetranslations.v2.pto.mt.MtResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtStatusResponse;

import java.io.InputStream;

/**
 * Account-scoped file translation operations. Every failure surfaces as a checked
 * DalverixException, and closing the client releases the underlying API.
 */
public interface FileTranslationsApiClient extends AutoCloseable {
  FileUploadResponse uploadFile(String aAccountUid, FileUploadPTO aFileUploadPTO) throws DalverixException;

  /**
   * Takes the fileUid returned by uploadFile; the mtUid in the response identifies the run for the
   * progress, download and cancel calls.
   */
  MtResponse mtFile(String aAccountId, String aFileUid, MtRequest aMtRequest) throws DalverixException;
  MtStatusResponse getMtProgress(String aAccountUid, String aFileUid, String mtUid) throws DalverixException;
  /**
   * The translated content for a single target locale comes back as a stream.
   */
  InputStream downloadTranslatedFile(String aAccountUid, String aFileUid, String aMtUid, String aTargetLocale) throws DalverixException;

  void cancelMt(String aAccountUid, String aFileUid, String aMtUid) throws DalverixException;
}
