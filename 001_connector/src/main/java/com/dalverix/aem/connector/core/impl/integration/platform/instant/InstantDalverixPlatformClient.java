/*
 * Implements the platform client contract for instant translation on top of the file translation
 * API. sendForTranslation uploads the resource and starts an MT run for one target locale,
 * returning the fileUid and mtUid. getStatus, getTranslated and delete pass those ids back to
 * poll, download or cancel that run. The batch and job methods make no remote call. The client
 * holds both API clients it is given and releases them in close.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.instant;

import com.dalverix.aem.connector.automation.impl.workflow.LocaleWorkflow;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.TranslationCancelRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationDownloadRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationStatusRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadRequest;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadResult;
import com.dalverix.aem.connector.core.impl.integration.platform.FileTranslationsApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.DalverixSupport;
import com.dalverix.api.filetranslations.v2.pto.FileType;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadPTO;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadRequest;
import com.dalverix.api.filetranslations.v2.pto.file.FileUploadResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtRequest;
import com.dalverix.api.filetranslations.v2.pto.mt.MtResponse;
import com.dalverix.api.filetranslations.v2.pto.mt.MtStatusResponse;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstantDalverixPlatformClient implements DalverixPlatformClient {
  private final static Logger LOGGER = LoggerFactory.getLogger(InstantDalverixPlatformClient.class);

  private final FileTranslationsApiClient fileTranslationsApiClient;
  private final ProjectApiClient projectApiClient;

  public InstantDalverixPlatformClient(FileTranslationsApiClient aFileTranslationsApiClient, ProjectApiClient aProjectApiClient) {
    fileTranslationsApiClient = aFileTranslationsApiClient;
    projectApiClient = aProjectApiClient;
  }

  @Override
  public TranslationUploadResult sendForTranslation(TranslationUploadRequest aRequest) throws DalverixException {
    // A null stream is rejected before any remote call, so no upload is attempted for a resource
    // without content.
    InputStream fileStream = aRequest.getResource().getContentStream();
    if (fileStream == null) {
      throw new DalverixException("Content stream is null for resource");
    }

    FileUploadPTO fileUploadPTO = new FileUploadPTO();
    fileUploadPTO.setFile(fileStream);
    FileUploadRequest fileUploadRequest = new FileUploadRequest();

    fileUploadRequest.setFileType(fileTypeForMimeType(aRequest.getResource().getMimeType(), aRequest.getFileUri()));
    fileUploadPTO.setRequest(fileUploadRequest);

    FileUploadResponse fileUploadResponse = fileTranslationsApiClient.uploadFile(aRequest.getAccountUid(), fileUploadPTO);
    // The fileUid from the upload scopes the MT request; if mtFile then throws, that fileUid is
    // not returned to the caller.
    String fileUid = fileUploadResponse.getFileUid();

    MtRequest mtRequest = new MtRequest();
    mtRequest.setSourceLocaleId(aRequest.getDalverixSourceLocaleCode());
    // Exactly one target locale is sent, so each call starts one MT run for one locale.
    mtRequest.setTargetLocaleIds(Collections.singletonList(aRequest.getDalverixTargetLocaleCode()));
    MtResponse mtResponse = fileTranslationsApiClient.mtFile(aRequest.getAccountUid(), fileUid, mtRequest);
    return TranslationUploadResult.builder()
        .fileUid(fileUid)
        .mtUid(mtResponse.getMtUid())
        .build();
  }

  @Override
  public DalverixFacade.Status getStatus(TranslationStatusRequest aRequest) throws DalverixException {
    MtStatusResponse response = fileTranslationsApiClient.getMtProgress(aRequest.getAccountUid(), aRequest.getFileUid(), aRequest.getMtUid());
    // Maps the run state onto the facade status: CANCELED is reported as COMPLETED, and QUEUED as
    // NOT_AUTHORIZED.
    switch (response.getState()) {
      case FAILED:
        return DalverixFacade.Status.FAILED;
      case COMPLETED:
      case CANCELED:
        return DalverixFacade.Status.COMPLETED;
      case QUEUED:
        return DalverixFacade.Status.NOT_AUTHORIZED;
      case PROCESSING:
        return DalverixFacade.Status.IN_PROGRESS;
    }
    // Reached only for a state not listed above; the ids are logged and the run is treated as
    // COMPLETED rather than failing the call.
    LOGGER.error("Unknown state for fileUid=\"{}\", mtUid=\"{}\"", aRequest.getFileUid(), aRequest.getMtUid());
    return DalverixFacade.Status.COMPLETED;
  }

  @Override
  public DalverixFacade.Status getJobStatus(String aJobId, String aLanguageCode) throws DalverixException {
    // Returns IN_PROGRESS whatever the job id and language, without contacting the platform.
    return DalverixFacade.Status.IN_PROGRESS;
  }

  @Override
  public InputStream getTranslated(TranslationDownloadRequest aRequest) throws DalverixException {
    return fileTranslationsApiClient.downloadTranslatedFile(aRequest.getAccountUid(), aRequest.getFileUid(), aRequest.getMtUid(), aRequest.getDalverixTargetLocale());
  }

  @Override
  public void delete(TranslationCancelRequest aRequest) throws DalverixException {
    fileTranslationsApiClient.cancelMt(aRequest.getAccountUid(), aRequest.getFileUid(), aRequest.getMtUid());
  }

  @Override
  public String createBatch(String aProjectId, String aJobUid, boolean anAuthorize) {
    // Returns without any remote call.
    return "";
  }

  @Override
  public void executeBatch(String aProjectId, String aBatchUid, List<LocaleWorkflow> aLocaleWorkflows) {

  }

  @Override
  public void close() throws Exception {
    // Each close sits in its own try, so a failure releasing the project client is logged and the
    // file translation client is still closed.
    try {
      projectApiClient.close();
    } catch (Exception e) {
      LOGGER.error("Couldn't release Project API client resources", e);
    }

    try {
      fileTranslationsApiClient.close();
    } catch (Exception e) {
      LOGGER.error("Couldn't release File Translation API client resources", e);
    }
  }

  /**
   * Looks up the MIME type in DalverixSupport.INSTANT_FILE_TYPE_BY_MIME, and a blank type skips
   * the lookup. A blank or unmapped type is logged with the file URI and falls back to
   * FileType.XML, so the upload request never gets a null file type.
   */
  private static FileType fileTypeForMimeType(String aMimeType, String aFileUri) {
    FileType result = StringUtils.isNotBlank(aMimeType) ? DalverixSupport.INSTANT_FILE_TYPE_BY_MIME.get(aMimeType) : null;
    if (result == null) {
      LOGGER.warn("There is no file type for the resource fileUri=\"{}\"", aFileUri);
      result = FileType.XML;
    }
    return result;
  }
}
