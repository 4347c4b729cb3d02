/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.jobs.facade.sdk;

import com.dalverix.jobs.facade.sdk.pto.AddStringsCommandPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateJobCommandPTO;
import com.dalverix.jobs.facade.sdk.pto.CustomFieldPTO;
import com.dalverix.jobs.facade.sdk.pto.JobPTO;
import com.dalverix.jobs.facade.sdk.pto.JobStatus;
import com.dalverix.jobs.facade.sdk.pto.UpdateJobCommandPTO;

import java.util.Collection;
import java.util.List;

/** Translation jobs of a project. */
public interface JobFacadeApi extends AutoCloseable {
    JobPTO createJob(String projectUid, CreateJobCommandPTO command);

    /** Null fields of the command are left unchanged; custom fields are updated by field uid. */
    JobPTO updateJob(String projectUid, String jobUid, UpdateJobCommandPTO command);

    void cancelJob(String projectUid, String jobUid, String reason);

    JobPTO getJob(String projectUid, String jobUid);

    List<JobPTO> listJobsByState(String projectUid, Collection<JobStatus> states);

    List<JobPTO> listJobsByName(String projectUid, String jobName);

    void addLocale(String projectUid, String jobUid, String targetLocaleId);

    /** Null or empty target locales mean all locales of the job. */
    void addFile(String projectUid, String jobUid, String fileUri, List<String> targetLocaleIds);

    void authorizeJob(String projectUid, String jobUid);

    void addStrings(String projectUid, String jobUid, AddStringsCommandPTO command);

    boolean asyncProcessesCompleted(String projectUid, String jobUid);

    List<CustomFieldPTO> listProjectCustomFields(String projectUid);

    @Override
    void close();
}
