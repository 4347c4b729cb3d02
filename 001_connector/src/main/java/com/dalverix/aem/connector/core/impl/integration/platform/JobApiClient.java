package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Job API operations. Extends AutoCloseable, so close each client after use.
 */
public interface JobApiClient extends AutoCloseable {
    /**
     *
     * @param description Job description
     * @param tags Job tags
     * @param dueDate Job due
     * @return Job uid
     * @throws DalverixException Failed to create a job
     */
    String createJob(String description, Collection<String> tags, Date dueDate) throws DalverixException;

    /**
     *
     * @param jobName Job description
     * @param tags Job tags
     * @param dueDate Job due
     * @param customFields set of custom field values; may be null if not needed
     * @return Job uid
     * @throws DalverixException Failed to create a job
     */
    String createJob(String jobName, Collection<String> tags, Date dueDate, List<CustomFieldValue> customFields) throws DalverixException;

    void cancelJob(String projectId, String jobUid) throws DalverixException;

    /**
     *
     * @param projectId Dalverix project id
     * @param jobId Job uid
     * @param jobName Job description, if not null
     * @param dueDate Job due, if not null
     * @param customFields set of custom field values (used to update existing fields). If null, nothing is updated
     * @throws DalverixException Failed to update a job
     */
    void updateJob(String projectId, String jobId, String jobName, Date dueDate, List<CustomFieldValue> customFields) throws DalverixException;

    /**
     * Unlike the other operations, this one declares no checked exception.
     */
    void addLocaleToJob(String jobUid, String locale);

    /**
     * @param projectId Dalverix project id
     * @param jobUid Job uid
     * @param fileUri file uri
     * @throws DalverixException failure
     */
    void addFileToJob(String projectId, String jobUid, String fileUri) throws DalverixException;
    /**
     * Takes only a project id; no job uid is passed.
     */
    void authorizeJob(String projectId) throws DalverixException;

    /**
     * Refresh Job object according to the current job uid.
     * @return new Job object if found, otherwise exception will be produced.
     */
    Job loadJob(String jobUid) throws DalverixException;

    /**
     * Returns jobs in any of the given states.
     */
    List<Job> listJobsByState(Collection<Job.State> jobStates) throws  DalverixException;
    List<Job> listJobsByName(String jobName) throws DalverixException;

    /**
     * Lists the custom fields defined for the given project. If the project is invalid or the user does not have
     * access to the project, an exception is produced.
     * @param projectId the project ID.
     * @return the list of custom fields defined for the project. May be empty.
     * @throws DalverixException something went wrong.
     */
    List<CustomField> listProjectCustomFields(String projectId) throws DalverixException;
}
