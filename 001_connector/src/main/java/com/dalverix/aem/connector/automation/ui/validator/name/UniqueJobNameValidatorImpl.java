/*
 * Checks a proposed job name before a job is created. It rejects a request with neither name nor
 * uid, a name over 170 characters, and a name already carried by any job in the platform's name
 * lookup, compared ignoring case. The lookup uses a client the injected factory makes per call
 * from the given cloud config, and it runs only when a name is given and no jobUid is.
 */
package com.dalverix.aem.connector.automation.ui.validator.name;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class UniqueJobNameValidatorImpl implements UniqueJobNameValidator {

    @Reference
    private JobApiClientFactory jobApiClientFactory;

    @Override
    public void validate(String jobName, DalverixCloudConfig dalverixCloudConfig, String jobUid) throws DalverixException {
        // Both inputs empty fails here; an empty name that comes with a uid moves on to the next
        // checks.
        if (StringUtils.isEmpty(jobName) && StringUtils.isEmpty(jobUid)) {
            throw new DalverixException("Job name or uid must be provided");
        }
        // The limit is inclusive: 170 characters pass and 171 fail.
        if (jobName != null && jobName.length() > 170) {
            throw new DalverixException("Max job name length is 170 chars");
        }
        // With a uid present, or no name, there is nothing to compare, so the platform is never
        // called.
        if (jobName == null || jobUid != null) {
            return;
        }
        List<Job> jobs;
        try {
            // try-with-resources closes the client even when listing fails. Any failure, including
            // one from close, is rethrown as DalverixException.
            try (JobApiClient jobApiClient = jobApiClientFactory.createClient(dalverixCloudConfig)) {
                jobs = jobApiClient.listJobsByName(jobName);
            }
        } catch (Exception e) {
            throw new DalverixException("Couldn't list job by name=\"" + jobName + "\".", e);
        }
        // Only a name equal ignoring case is a conflict, so an entry returned with a different
        // name does not count; for example "Spring Sale" collides with an existing "spring sale".
        if (jobs.stream().anyMatch(job -> jobName.equalsIgnoreCase(job.getName()))) {
            throw new DalverixException("Unique job name must be provided");
        }
    }

    @SuppressWarnings("unused")
    protected void bindJobApiClientFactory(final JobApiClientFactory jobApiClientFactory) {
        this.jobApiClientFactory = jobApiClientFactory;
    }

    @SuppressWarnings("unused")
    protected void unbindJobApiClientFactory(final JobApiClientFactory jobApiClientFactory) {
        // The field is cleared only when the departing service is the one held, so a newer binding
        // made first survives.
        if (this.jobApiClientFactory == jobApiClientFactory) {
            this.jobApiClientFactory = null;
        }
    }
}
