/*
 * Exercises the admin job API against a platform seeded from a JSON file. A helper builds jobs
 * through the job facade, batch and file APIs, uploading one plain-text file per job and
 * collecting the hashcodes of its strings. The tests then query the admin API by those hashcodes
 * or by job UID, and check which jobs come back as current or closed.
 */
package com.dalverix.sdk.jobs.v3;

import com.dalverix.api.jobbatches.v1.JobBatchesApi;
import com.dalverix.api.jobbatches.v1.JobBatchesApiFactory;
import com.dalverix.api.jobbatches.v1.pto.FileUploadPTO;
import com.dalverix.api.v2.client.ClientFactory;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.JobFacadeApiFactory;
import com.dalverix.jobs.facade.sdk.pto.CreateJobCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobClosedFoundByContentPTO;
import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobCurrentFoundByContentPTO;
import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobFindByContentCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobFoundByContentResponsePTO;
import net.dalverix.api.internal.files.v2.FilesApiFactory;
import net.dalverix.api.internal.files.v2.pto.FileStringPTO;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin API against the platform stand-in, seeded from src/test/resources/dalverix-platform-seed.json. */
class TranslationJobAdminApiTest {
    /**
     * One project and one set of credentials are shared by every client in these tests, so all
     * jobs they create live in project "p1".
     */
    private static final String PROJECT = "p1", USER = "user1", SECRET = "secret1";
    /**
     * JUnit builds a new test instance per test method, so each test gets its own admin client.
     */
    private final TranslationJobAdminApi admin = new TranslationJobAdminApiFactory().buildApi(USER, SECRET);

    /** A job holding one uploaded file; authorized, the stand-in translates it at once and the job is completed. */
    private static String jobWithFile(String fileUri, String text, boolean authorize, List<String> hashcodes) {
        // The three clients are closed when the helper returns, including when a call throws.
        try (JobFacadeApi jobs = new JobFacadeApiFactory().buildApi(USER, SECRET);
             JobBatchesApi batches = new JobBatchesApiFactory().buildApi(USER, SECRET);
             net.dalverix.api.internal.files.v2.FilesApi files = new FilesApiFactory(new ClientFactory()).buildApi(USER, SECRET)) {
            // The file URI doubles as the job name, which the first test checks, and the only
            // target locale is fr-FR.
            String jobUid = jobs.createJob(PROJECT, new CreateJobCommandPTO(fileUri, null, Collections.singletonList("fr-FR"), null, null))
                    .getTranslationJobUid();
            // The authorize flag decides which of the two lists the job later appears in:
            // unauthorized jobs stay current, authorized ones end up closed.
            String batchUid = batches.createBatch(PROJECT, jobUid, authorize);
            FileUploadPTO upload = new FileUploadPTO();
            upload.setFile(text.getBytes(StandardCharsets.UTF_8));
            upload.setFileUri(fileUri);
            upload.setFileType("PLAIN_TEXT");
            batches.uploadFile(PROJECT, batchUid, upload);
            batches.executeBatch(PROJECT, batchUid, null);
            // Hashcodes are appended in the order the file API lists the strings, so callers can
            // tell each file's share by its index.
            files.getFileStrings(PROJECT, fileUri).getStrings().stream().map(FileStringPTO::getHashcode).forEach(hashcodes::add);
            return jobUid;
        }
    }

    @Test
    void findsCurrentAndClosedJobsByContent() {
        // Filled in order: indexes 0 and 1 come from the two lines of current.txt, and index 2
        // from the single line of closed.txt.
        List<String> hashcodes = new ArrayList<>();
        String current = jobWithFile("/found/current.txt", "Hello\nWorld\n", false, hashcodes);
        String closed = jobWithFile("/found/closed.txt", "Goodbye\n", true, hashcodes);

        // One query carries all three hashcodes, so the single response has to split them between
        // the two jobs.
        TranslationJobFoundByContentResponsePTO found = admin.findJobsByContent(PROJECT, new TranslationJobFindByContentCommandPTO(hashcodes));

        // The response may also hold other jobs in the project, so only those with the UIDs
        // created here are checked.
        List<TranslationJobCurrentFoundByContentPTO> currentJobs = found.getCurrentTranslationJobs().stream()
                .filter(j -> j.getTranslationJobUid().equals(current)).collect(Collectors.toList());
        assertEquals(1, currentJobs.size());
        assertEquals("/found/current.txt", currentJobs.get(0).getJobName());
        assertEquals("fr-FR", currentJobs.get(0).getTargetLocaleId());
        // The current job reports only the hashcodes of its own file, "Hello" and "World", in
        // upload order.
        assertEquals(hashcodes.subList(0, 2), currentJobs.get(0).getHashcodes());
        List<TranslationJobClosedFoundByContentPTO> closedJobs = found.getClosedJobs().stream()
                .filter(j -> j.getTranslationJobUid().equals(closed)).collect(Collectors.toList());
        assertEquals(1, closedJobs.size());
        assertEquals(hashcodes.subList(2, 3), closedJobs.get(0).getHashcodes());
        // The unauthorized job must not also be listed among the closed jobs.
        assertTrue(found.getClosedJobs().stream().noneMatch(j -> j.getTranslationJobUid().equals(current)));
    }

    @Test
    void checksStatusOfKnownJob() {
        // The hashcodes aren't needed here, so a throwaway list takes them.
        String jobUid = jobWithFile("/status/known.txt", "Status\n", false, new ArrayList<>());

        assertNotNull(admin.checkStatusForJob(PROJECT, jobUid));
    }

    @Test
    void failsWithNotFoundForUnknownJob() {
        // An unknown job UID must surface as the client's not-found exception rather than a null
        // result.
        assertThrows(NotFoundErrorException.class, () -> admin.checkStatusForJob(PROJECT, "no-such-job"));
    }
}
