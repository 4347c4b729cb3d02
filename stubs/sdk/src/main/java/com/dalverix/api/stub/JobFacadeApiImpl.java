/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.api.v2.client.exception.client.ValidationErrorException;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.pto.AddStringsCommandPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateJobCommandPTO;
import com.dalverix.jobs.facade.sdk.pto.CustomFieldPTO;
import com.dalverix.jobs.facade.sdk.pto.CustomFieldValuePTO;
import com.dalverix.jobs.facade.sdk.pto.JobPTO;
import com.dalverix.jobs.facade.sdk.pto.JobStatus;
import com.dalverix.jobs.facade.sdk.pto.UpdateJobCommandPTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Translation jobs on the in-memory platform. */
public class JobFacadeApiImpl extends ApiBase implements JobFacadeApi {

    public JobFacadeApiImpl(Session session) {
        super(session);
    }

    @Override
    public JobPTO createJob(String projectUid, CreateJobCommandPTO command) {
        return inProject(projectUid, project -> {
            if (command.getJobName() == null || command.getJobName().trim().isEmpty()) {
                throw new ValidationErrorException("job.name.required", "Job name is required");
            }
            Platform.Job job = new Platform.Job();
            job.targetLocaleIds = command.getTargetLocaleIds() == null ? new ArrayList<>() : new ArrayList<>(command.getTargetLocaleIds());
            platform.checkTargetLocales(project, job.targetLocaleIds);
            job.uid = Platform.newUid();
            job.projectUid = projectUid;
            job.name = command.getJobName();
            job.description = command.getDescription();
            job.dueDate = command.getDueDate();
            job.customFields = platform.checkCustomFields(project, command.getCustomFields());
            platform.jobs.put(job.uid, job);
            return toPTO(job);
        });
    }

    @Override
    public JobPTO updateJob(String projectUid, String jobUid, UpdateJobCommandPTO command) {
        return inProject(projectUid, project -> {
            Platform.Job job = liveJob(projectUid, jobUid);
            job.name = command.getJobName() != null ? command.getJobName() : job.name;
            job.description = command.getDescription() != null ? command.getDescription() : job.description;
            job.dueDate = command.getDueDate() != null ? command.getDueDate() : job.dueDate;
            for (CustomFieldValuePTO value : platform.checkCustomFields(project, command.getCustomFields())) {
                job.customFields.removeIf(existing -> existing.getFieldUid().equals(value.getFieldUid()));
                job.customFields.add(value);
            }
            return toPTO(job);
        });
    }

    @Override
    public void cancelJob(String projectUid, String jobUid, String reason) {
        inProject(projectUid, project -> {
            Platform.Job job = liveJob(projectUid, jobUid);
            job.status = JobStatus.CANCELLED;
            return job;
        });
    }

    @Override
    public JobPTO getJob(String projectUid, String jobUid) {
        return inProject(projectUid, project -> toPTO(platform.job(projectUid, jobUid)));
    }

    @Override
    public List<JobPTO> listJobsByState(String projectUid, Collection<JobStatus> states) {
        return list(projectUid, job -> states.contains(job.status(platform)));
    }

    @Override
    public List<JobPTO> listJobsByName(String projectUid, String jobName) {
        return list(projectUid, job -> job.name.equalsIgnoreCase(jobName));
    }

    private List<JobPTO> list(String projectUid, Predicate<Platform.Job> filter) {
        return inProject(projectUid, project -> platform.jobs.values().stream()
                .filter(job -> job.projectUid.equals(projectUid)).filter(filter).map(this::toPTO).collect(Collectors.toList()));
    }

    @Override
    public void addLocale(String projectUid, String jobUid, String targetLocaleId) {
        inProject(projectUid, project -> {
            platform.checkTargetLocales(project, Collections.singleton(targetLocaleId));
            Platform.Job job = liveJob(projectUid, jobUid);
            if (!job.targetLocaleIds.contains(targetLocaleId)) {
                job.targetLocaleIds.add(targetLocaleId);
                job.fileLocales.values().forEach(locales -> locales.add(targetLocaleId));
            }
            return started(job);
        });
    }

    @Override
    public void addFile(String projectUid, String jobUid, String fileUri, List<String> targetLocaleIds) {
        inProject(projectUid, project -> {
            Platform.Job job = liveJob(projectUid, jobUid);
            platform.file(projectUid, fileUri);
            job.addFile(fileUri, new ArrayList<>(platform.targetLocales(project, job, targetLocaleIds)));
            return started(job);
        });
    }

    @Override
    public void authorizeJob(String projectUid, String jobUid) {
        inProject(projectUid, project -> {
            Platform.Job job = platform.job(projectUid, jobUid);
            if (job.status(platform) != JobStatus.AWAITING_AUTHORIZATION) {
                throw new ValidationErrorException("job.not.awaiting.authorization", "Job " + jobUid + " is " + job.status(platform));
            }
            job.authorized = true;
            platform.translate(job);
            return job;
        });
    }

    /**
     * Adds the files holding the hashcodes to the job for the given locales. A string already in
     * another job still in progress for a locale is taken from that job only when moving is enabled.
     */
    @Override
    public void addStrings(String projectUid, String jobUid, AddStringsCommandPTO command) {
        inProject(projectUid, project -> {
            Platform.Job job = liveJob(projectUid, jobUid);
            List<String> locales = platform.targetLocales(project, job, command.getTargetLocaleIds());
            for (String hashcode : command.getHashcodes()) {
                Platform.PlatformFile file = platform.files(projectUid).values().stream().filter(f -> f.strings.containsKey(hashcode))
                        .findFirst().orElseThrow(() -> new NotFoundErrorException("String not found: " + hashcode));
                List<String> accepted = new ArrayList<>();
                for (String locale : locales) {
                    Platform.Job owner = platform.liveJobs(projectUid, file.uri, locale)
                            .filter(other -> other != job && other.status(platform) != JobStatus.COMPLETED).findFirst().orElse(null);
                    if (owner != null && command.isMoveEnabled()) {
                        owner.fileLocales.get(file.uri).remove(locale);
                        owner.fileLocales.values().removeIf(Collection::isEmpty);
                    }
                    if (owner == null || command.isMoveEnabled()) {
                        accepted.add(locale);
                    }
                }
                job.addFile(file.uri, accepted);
            }
            return started(job);
        });
    }

    /** Processes started by add-file, add-locale and add-strings are done by the next poll. */
    @Override
    public boolean asyncProcessesCompleted(String projectUid, String jobUid) {
        return inProject(projectUid, project -> {
            Platform.Job job = platform.job(projectUid, jobUid);
            boolean completed = job.pendingAsyncProcesses == 0;
            job.pendingAsyncProcesses = 0;
            return completed;
        });
    }

    @Override
    public List<CustomFieldPTO> listProjectCustomFields(String projectUid) {
        return inProject(projectUid, project -> new ArrayList<>(project.customFields));
    }

    private Platform.Job started(Platform.Job job) {
        job.pendingAsyncProcesses++;
        platform.translate(job);
        return job;
    }

    private Platform.Job liveJob(String projectUid, String jobUid) {
        Platform.Job job = platform.job(projectUid, jobUid);
        if (job.status != null) {
            throw new ValidationErrorException("job.not.editable", "Job " + jobUid + " is " + job.status);
        }
        return job;
    }

    private JobPTO toPTO(Platform.Job job) {
        return new JobPTO(job.uid, job.name, job.description, job.dueDate, job.status(platform), new ArrayList<>(job.targetLocaleIds),
                new ArrayList<>(job.customFields), new ArrayList<>(job.fileLocales.keySet()), job.created);
    }
}
