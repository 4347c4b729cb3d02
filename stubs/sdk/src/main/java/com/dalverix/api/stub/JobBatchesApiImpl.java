/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.jobbatches.v1.JobBatchesApi;
import com.dalverix.api.jobbatches.v1.pto.FileUploadPTO;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.api.v2.client.exception.client.ValidationErrorException;
import com.dalverix.jobs.facade.sdk.pto.JobStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Batches on the in-memory platform: files uploaded into a job, released together on execution. */
public class JobBatchesApiImpl extends ApiBase implements JobBatchesApi {

    public JobBatchesApiImpl(Session session) {
        super(session);
    }

    @Override
    public String createBatch(String projectId, String translationJobUid, boolean authorize) {
        return inProject(projectId, project -> {
            Platform.Job job = platform.job(projectId, translationJobUid);
            if (job.status != null) {
                throw new ValidationErrorException(ERROR_BATCH_NOT_SUITABLE, "Job " + translationJobUid + " is " + job.status);
            }
            Platform.Batch batch = new Platform.Batch();
            batch.uid = Platform.newUid();
            batch.projectUid = projectId;
            batch.jobUid = translationJobUid;
            batch.authorize = authorize;
            platform.batches.put(batch.uid, batch);
            return batch.uid;
        });
    }

    /** The file replaces any earlier upload under its uri, and stays locked (being ingested) until the batch is executed. */
    @Override
    public void uploadFile(String projectId, String batchUid, FileUploadPTO upload) {
        inProject(projectId, project -> {
            Platform.Batch batch = openBatch(projectId, batchUid);
            Platform.Job job = platform.job(projectId, batch.jobUid);
            List<String> locales = platform.targetLocales(project, job, upload.getLocaleIdsToAuthorize());
            String namespace = upload.getDirectives() == null ? null : upload.getDirectives().get("dalverix.namespace");
            Map<String, String> strings = PseudoTranslator.strings(upload.getFile(), namespace);
            if (strings.isEmpty()) {
                throw new ValidationErrorException(ERROR_NO_TRANSLATABLE_CONTENT, "File " + upload.getFileUri() + " has no translatable content");
            }
            Platform.PlatformFile file = platform.files(projectId).computeIfAbsent(upload.getFileUri(), uri -> new Platform.PlatformFile());
            file.uri = upload.getFileUri();
            file.fileType = upload.getFileType();
            file.content = upload.getFile();
            file.lastUploaded = new Date();
            file.strings = strings;
            file.batchUid = batchUid;
            file.translations.clear();
            return batch.fileLocales.put(file.uri, new ArrayList<>(locales));
        });
    }

    /** Releases the batch's files into its job (asking connected CMS gateways for their context), authorizing the job if asked. */
    @Override
    public void executeBatch(String projectId, String batchUid, Map<String, String> localeWorkflows) {
        inProject(projectId, project -> {
            Platform.Batch batch = openBatch(projectId, batchUid);
            Platform.Job job = platform.job(projectId, batch.jobUid);
            if (localeWorkflows != null) {
                localeWorkflows.forEach((locale, workflowUid) -> checkWorkflow(project, locale, workflowUid));
            }
            batch.executed = true;
            batch.fileLocales.forEach((fileUri, locales) -> {
                Platform.PlatformFile file = platform.files(projectId).get(fileUri);
                if (file != null && batchUid.equals(file.batchUid)) {
                    file.batchUid = null;
                }
                job.addFile(fileUri, locales);
                platform.requestContext(projectId, fileUri);
            });
            job.authorized |= batch.authorize;
            platform.translate(job);
            return batch;
        });
    }

    private void checkWorkflow(Platform.Seed.Project project, String localeId, String workflowUid) {
        if (platform.seed.workflows.stream().noneMatch(w -> w.uid.equals(workflowUid) && w.targetLocaleIds.contains(localeId)
                && platform.allowed(w, session, project.accountUid, project.uid))) {
            throw new ValidationErrorException("workflow.not.allowed", "Workflow " + workflowUid + " cannot be used for locale " + localeId);
        }
    }

    /** The batch, if it can still take files and be executed. */
    private Platform.Batch openBatch(String projectId, String batchUid) {
        Platform.Batch batch = platform.batches.get(batchUid);
        if (batch == null || !batch.projectUid.equals(projectId)) {
            throw new NotFoundErrorException("Batch not found: " + batchUid);
        }
        if (batch.executed || platform.job(projectId, batch.jobUid).status != null) {
            throw new ValidationErrorException(ERROR_BATCH_NOT_SUITABLE, "Batch " + batchUid + " is executed or its job is ended");
        }
        return batch;
    }
}
