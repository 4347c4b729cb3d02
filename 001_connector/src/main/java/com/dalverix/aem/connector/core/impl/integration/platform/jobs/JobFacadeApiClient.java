/*
 * Adapts the SDK JobFacadeApi to JobApiClient for a single project. Outgoing connector values are
 * copied into SDK command objects. Returned SDK jobs become Job values, with dates rendered as UTC
 * ISO-8601 strings. Calls go through the private call and run helpers, which add the project id to
 * the error message and map SDK errors through ApiExceptionMapper; addLocaleToJob and
 * asyncProcessesCompleted call the SDK directly.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.jobs;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiExceptionMapper;
import com.dalverix.aem.connector.core.impl.integration.platform.CustomField;
import com.dalverix.aem.connector.core.impl.integration.platform.CustomFieldValue;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.pto.AddStringsCommandPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateJobCommandPTO;
import com.dalverix.jobs.facade.sdk.pto.CustomFieldValuePTO;
import com.dalverix.jobs.facade.sdk.pto.JobPTO;
import com.dalverix.jobs.facade.sdk.pto.JobStatus;
import com.dalverix.jobs.facade.sdk.pto.UpdateJobCommandPTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Job calls for the project of the configuration the client was built from. SDK errors become the
 * connector exceptions (see ApiExceptionMapper), except in the two methods that declare none. This
 * client owns the JobFacadeApi and closes it in close().
 */
class JobFacadeApiClient implements JobApiClient {
    /**
     * 'T' and 'Z' are quoted literals; format fixes the zone to UTC, which is what the trailing Z
     * denotes.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final JobFacadeApi jobFacadeApi;
    private final String projectId;

    JobFacadeApiClient(JobFacadeApi jobFacadeApi, String projectId) {
        // Fails at construction when no JobFacadeApi is supplied.
        this.jobFacadeApi = Objects.requireNonNull(jobFacadeApi);
        this.projectId = projectId;
    }

    @Override
    public String createJob(String jobName, Collection<String> targetLocaleIds, Date dueDate) throws DalverixException {
        // toPTOs turns the null custom field list into a null SDK list, so no custom fields are
        // sent.
        return createJob(jobName, targetLocaleIds, dueDate, null);
    }

    @Override
    public String createJob(String jobName, Collection<String> targetLocaleIds, Date dueDate, List<CustomFieldValue> customFields)
            throws DalverixException {
        // The locale collection is copied into a new list before it goes to the SDK; a null
        // collection fails here with a NullPointerException.
        CreateJobCommandPTO command = CreateJobCommandPTO.builder().jobName(jobName).targetLocaleIds(new ArrayList<>(targetLocaleIds))
                .dueDate(dueDate).customFields(toPTOs(customFields)).build();
        // Only the new job's uid is taken from the SDK response.
        return call("Failed to create job name=\"" + jobName + "\"", () -> jobFacadeApi.createJob(projectId, command)).getTranslationJobUid();
    }

    @Override
    public void cancelJob(String jobUid, String reason) throws DalverixException {
        run("Failed to cancel jobUid=\"" + jobUid + "\"", () -> jobFacadeApi.cancelJob(projectId, jobUid, reason));
    }

    @Override
    public void updateJob(String jobUid, String jobName, String description, Date dueDate, List<CustomFieldValue> customFields)
            throws DalverixException {
        UpdateJobCommandPTO command = UpdateJobCommandPTO.builder().jobName(jobName).description(description).dueDate(dueDate)
                .customFields(toPTOs(customFields)).build();
        // The SDK response is discarded; only a failure reaches the caller.
        call("Failed to update jobUid=\"" + jobUid + "\"", () -> jobFacadeApi.updateJob(projectId, jobUid, command));
    }

    @Override
    public void addLocaleToJob(String jobUid, String locale) {
        // SDK runtime exceptions are not mapped here and reach the caller unchanged.
        jobFacadeApi.addLocale(projectId, jobUid, locale);
    }

    @Override
    public void addFileToJob(String jobUid, String fileUri, String localeId) throws DalverixException {
        // The file is added for exactly one target locale.
        run("Failed to add fileUri=\"" + fileUri + "\" to jobUid=\"" + jobUid + "\"",
                () -> jobFacadeApi.addFile(projectId, jobUid, fileUri, Collections.singletonList(localeId)));
    }

    @Override
    public void authorizeJob(String jobUid) throws DalverixException {
        run("Failed to authorize jobUid=\"" + jobUid + "\"", () -> jobFacadeApi.authorizeJob(projectId, jobUid));
    }

    @Override
    public void addOrMoveStringsToJob(String jobUid, List<String> hashcodes, List<String> localeIds, boolean move)
            throws DalverixException {
        AddStringsCommandPTO command = AddStringsCommandPTO.builder().hashcodes(hashcodes).targetLocaleIds(localeIds).moveEnabled(move).build();
        run("Failed to add strings to jobUid=\"" + jobUid + "\"", () -> jobFacadeApi.addStrings(projectId, jobUid, command));
    }

    @Override
    public boolean asyncProcessesCompleted(String jobUid) {
        // Like addLocaleToJob, this lets SDK runtime exceptions through unmapped.
        return jobFacadeApi.asyncProcessesCompleted(projectId, jobUid);
    }

    @Override
    public Job loadJob(String jobUid) throws DalverixException {
        return toJob(call("Failed to load jobUid=\"" + jobUid + "\"", () -> jobFacadeApi.getJob(projectId, jobUid)));
    }

    @Override
    public List<Job> listJobsByState(Collection<Job.State> jobStates) throws DalverixException {
        // Selects each SDK JobStatus whose name maps to one of the requested states. Any SDK
        // status with no connector counterpart maps to UNKNOWN, so requesting UNKNOWN pulls in all
        // of them. An empty collection gives an empty status list.
        List<JobStatus> statuses = Arrays.stream(JobStatus.values())
                .filter(status -> jobStates.contains(Job.State.forName(status.name()))).collect(Collectors.toList());
        // Each returned job goes through toJob, so its state and dates are converted as in
        // loadJob.
        return call("Failed to list jobs by states=" + jobStates, () -> jobFacadeApi.listJobsByState(projectId, statuses))
                .stream().map(JobFacadeApiClient::toJob).collect(Collectors.toList());
    }

    @Override
    public List<Job> listJobsByName(String jobName) throws DalverixException {
        return call("Failed to list jobs by name=\"" + jobName + "\"", () -> jobFacadeApi.listJobsByName(projectId, jobName))
                .stream().map(JobFacadeApiClient::toJob).collect(Collectors.toList());
    }

    @Override
    public List<CustomField> listProjectCustomFields(String projectId) throws DalverixException {
        // Uses the project id passed in, not this client's. The error message still appends this
        // client's project, giving "of projectId=X in projectId=Y".
        return call("Failed to list custom fields of projectId=\"" + projectId + "\"", () -> jobFacadeApi.listProjectCustomFields(projectId))
                .stream().map(field -> new CustomField(field.getFieldUid(), field.getFieldName(), field.getFieldType()))
                .collect(Collectors.toList());
    }

    @Override
    public void close() {
        jobFacadeApi.close();
    }

    private <T> T call(String message, Supplier<T> apiCall) throws DalverixException {
        // Example: "Failed to cancel jobUid=\"j1\"" becomes "Failed to cancel jobUid=\"j1\" in
        // projectId=\"p1\"."
        return ApiExceptionMapper.call(message + " in projectId=\"" + projectId + "\".", apiCall);
    }

    private void run(String message, Runnable apiCall) throws DalverixException {
        ApiExceptionMapper.run(message + " in projectId=\"" + projectId + "\".", apiCall);
    }

    /** Null stays null: nothing is set or updated. */
    private static List<CustomFieldValuePTO> toPTOs(List<CustomFieldValue> customFields) {
        return customFields == null ? null : customFields.stream()
                .map(field -> new CustomFieldValuePTO(field.getFieldUID(), field.getFieldName(), field.getFieldValue()))
                .collect(Collectors.toList());
    }

    private static Job toJob(JobPTO job) {
        // A null SDK custom field list stays null rather than becoming empty.
        List<CustomFieldValue> customFields = job.getCustomFields() == null ? null : job.getCustomFields().stream()
                .map(field -> new CustomFieldValue(field.getFieldUid(), field.getFieldName(), field.getFieldValue()))
                .collect(Collectors.toList());
        return Job.builder()
                .uid(job.getTranslationJobUid())
                .name(job.getJobName())
                .description(job.getDescription())
                .state(Job.State.forName(job.getJobStatus() == null ? null : job.getJobStatus().name()))
                .dueDate(format(job.getDueDate()))
                .createdDate(format(job.getCreatedDate()))
                .targetLocaleIds(job.getTargetLocaleIds())
                .sourceFiles(job.getSourceFileUris())
                .customFields(customFields)
                .build();
    }

    /** ISO-8601 in UTC, e.g. 2026-12-17T14:56:53Z; null stays null. */
    private static String format(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this method is static. A Date at 14:56:53 UTC formats as "…T14:56:53Z" whatever the
        // JVM's default zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
