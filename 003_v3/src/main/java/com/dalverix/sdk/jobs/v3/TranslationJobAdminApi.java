/*
 * Declares a JAX-RS interface for admin translation-job calls that exchange JSON. Each path is
 * built from the shared root plus a project or job segment. The {projectId} and
 * {translationJobUid} placeholders are bound to method arguments through the PROJECT_ID and
 * TRANSLATION_JOB_UID names.
 */
package com.dalverix.sdk.jobs.v3;

import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobFindByContentCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobFoundByContentResponsePTO;
import com.dalverix.web.api.v2.EmptyData;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Administrative / service / alternative (to {@link TranslationJobApi}) endpoints.
 *
 * @see TranslationJobApi
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface TranslationJobAdminApi {

    /**
     * Every path in this interface starts with this prefix, so changing it moves them all.
     */
    String ADMIN_API_ROOT = "/jobs-admin-api/v3";

    String API_URI_PROJECTS_SEGMENT = "/projects/{projectId}";
    String API_URI_JOBS_SEGMENT = "/projects/{projectId}/jobs/{translationJobUid}";
    String API_FIND_JOBS_BY_CONTENT_ENDPOINT = ADMIN_API_ROOT + API_URI_PROJECTS_SEGMENT + "/find-jobs-by-content";
    String API_CALL_STATUS_CHECK_ENDPOINT = ADMIN_API_ROOT + API_URI_JOBS_SEGMENT + "/check-status";
    String API_FORCE_REMOVE_STRINGS_ENDPOINT = ADMIN_API_ROOT + API_URI_JOBS_SEGMENT + "/remove-all-strings";
    String API_RUN_DAILY_JOB_EMAIL_ENDPOINT = ADMIN_API_ROOT + "/launch-daily-job";
    String API_EXPORT_DATADOG_STAT_ENDPOINT = ADMIN_API_ROOT + "/export-datadog-stats";

    String PROJECT_ID = "projectId";
    String TRANSLATION_JOB_UID = "translationJobUid";

    /**
     * The unannotated parameter is read from the JSON request body, and this path equals
     * API_FIND_JOBS_BY_CONTENT_ENDPOINT.
     */
    @POST
    @Path(ADMIN_API_ROOT + API_URI_PROJECTS_SEGMENT + "/find-jobs-by-content")
    TranslationJobFoundByContentResponsePTO findJobsByContent(
            @PathParam(PROJECT_ID) final String projectId,
            final TranslationJobFindByContentCommandPTO command);

    /**
     * For example, projectId p1 and uid j1 resolve to
     * /jobs-admin-api/v3/projects/p1/jobs/j1/check-status.
     */
    @GET
    @Path(ADMIN_API_ROOT + API_URI_JOBS_SEGMENT + "/check-status")
    EmptyData checkStatusForJob(
            @PathParam(PROJECT_ID) final String projectId,
            @PathParam(TRANSLATION_JOB_UID) final String translationJobUid);
}
