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
     * @param jobName Job name
     * @param targetLocaleIds Job target locales
     * @param dueDate Job due
     * @return Job uid
     * @throws DalverixException Failed to create a job
     */
    String createJob(String jobName, Collection<String> targetLocaleIds, Date dueDate) throws DalverixException;

    /**
     *
     * @param jobName Job description
     * @param targetLocaleIds Job target locales
     * @param dueDate Job due
     * @param customFields set of custom field values; may be null if not needed
     * @return Job uid
     * @throws DalverixException Failed to create a job
     */
    String createJob(String jobName, Collection<String> targetLocaleIds, Date dueDate, List<CustomFieldValue> customFields) throws DalverixException;

    void cancelJob(String jobUid, String reason) throws DalverixException;

    /**
     *
     * @param jobUid Job uid
     * @param jobName Job name, if not null
     * @param description Job description, if not null
     * @param dueDate Job due, if not null
     * @param customFields set of custom field values (used to update existing fields). If null, nothing is updated
     * @throws DalverixException Failed to update a job
     */
    void updateJob(String jobUid, String jobName, String description, Date dueDate, List<CustomFieldValue> customFields) throws DalverixException;

    /**
     * Unlike the other operations, this one declares no checked exception.
     */
    void addLocaleToJob(String jobUid, String locale);

    /**
     * @param jobUid Job uid
     * @param fileUri file uri
     * @param localeId target locale the file is added for
     * @throws DalverixException failure
     */
    void addFileToJob(String jobUid, String fileUri, String localeId) throws DalverixException;

    void authorizeJob(String jobUid) throws DalverixException;

    /**
     * Adds the strings with the given hashcodes to the job for the given locales; with move set, strings
     * already in another job are moved into this one.
     */
    void addOrMoveStringsToJob(String jobUid, List<String> hashcodes, List<String> localeIds, boolean move) throws DalverixException;

    /**
     * Like addLocaleToJob, declares no checked exception (it is polled from workflow steps).
     * @return true once the platform reports no asynchronous process running for the job
     */
    boolean asyncProcessesCompleted(String jobUid);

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

    /** Closing a client throws no checked exception. */
    @Override
    void close();
}
