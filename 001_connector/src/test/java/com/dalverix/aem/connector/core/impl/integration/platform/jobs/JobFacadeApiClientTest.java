/*
 * Walks one job through its states with a single job client. Created with two target locales, the
 * job awaits authorization. authorizeJob moves it to IN_PROGRESS, where listing by state finds it
 * under that state only. A lookup by the upper-cased name returns just this job, and cancelJob
 * leaves it CANCELLED.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.jobs;

import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.PlatformWiring;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sling.testing.mock.osgi.junit5.OsgiContext;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContextExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OsgiContextExtension.class)
class JobFacadeApiClientTest {
    private final OsgiContext context = new OsgiContext();

    @Test
    void createsLoadsAuthorizesListsAndCancelsAJob() throws Exception {
        PlatformWiring.register(context);
        // The nanoTime suffix makes the name unique, which the exact single-result name lookup
        // below needs.
        String name = "Job " + System.nanoTime();
        try (JobApiClient client = context.getService(JobApiClientFactory.class).createClient(PlatformWiring.config("secret1"))) {
            String jobUid = client.createJob(name, Arrays.asList("fr-FR", "de-DE"), null);
            Job job = client.loadJob(jobUid);
            assertEquals(name, job.getName());
            // Target locales come back in the order they were given.
            assertEquals(Arrays.asList("fr-FR", "de-DE"), job.getTargetLocaleIds());
            assertEquals(Job.State.AWAITING_AUTHORIZATION, job.getState());

            client.authorizeJob(jobUid);
            assertEquals(Job.State.IN_PROGRESS, client.loadJob(jobUid).getState());
            assertTrue(uids(client.listJobsByState(Collections.singleton(Job.State.IN_PROGRESS))).contains(jobUid));
            assertTrue(!uids(client.listJobsByState(Collections.singleton(Job.State.AWAITING_AUTHORIZATION))).contains(jobUid));
            // Searching with the upper-cased name still finds the job, so name lookup ignores
            // case.
            assertEquals(Collections.singletonList(jobUid), uids(client.listJobsByName(name.toUpperCase())));

            client.cancelJob(jobUid, "no longer needed");
            assertEquals(Job.State.CANCELLED, client.loadJob(jobUid).getState());
        }
    }

    /**
     * Reduces jobs to their uids, keeping order, so the membership and exact-list checks compare
     * strings.
     */
    private static List<String> uids(List<Job> jobs) {
        return jobs.stream().map(Job::getUid).collect(Collectors.toList());
    }
}
