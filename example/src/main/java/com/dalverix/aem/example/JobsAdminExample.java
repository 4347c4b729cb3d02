/*
 * Runs as a command-line program. It seeds the platform from a bundled JSON resource unless a seed
 * is already configured, creates two jobs each holding one uploaded plain text file, and collects
 * the hashcodes of the uploaded strings. It then uses the admin API to look both jobs up by those
 * hashcodes and to check job status. jobWithFile opens its own clients for each job and appends to
 * a hashcode list shared with main. The final check on an unknown uid expects
 * NotFoundErrorException and prints its errors.
 */
package com.dalverix.aem.example;

import com.dalverix.api.jobbatches.v1.JobBatchesApi;
import com.dalverix.api.jobbatches.v1.JobBatchesApiFactory;
import com.dalverix.api.jobbatches.v1.pto.FileUploadPTO;
import com.dalverix.api.stub.Platform;
import com.dalverix.api.v2.client.ClientFactory;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.JobFacadeApiFactory;
import com.dalverix.jobs.facade.sdk.pto.CreateJobCommandPTO;
import com.dalverix.sdk.jobs.v3.TranslationJobAdminApi;
import com.dalverix.sdk.jobs.v3.TranslationJobAdminApiFactory;
import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobFindByContentCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.admin.TranslationJobFoundByContentResponsePTO;
import net.dalverix.api.internal.files.v2.FilesApiFactory;
import net.dalverix.api.internal.files.v2.pto.FileStringPTO;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The jobs admin API (003_v3) against the platform stand-in seeded with platform-seed.json: uploads strings in
 * two jobs (one left awaiting authorization, one authorized and so translated at once), finds both jobs by the
 * hashcodes of those strings, and checks the status of a known and of an unknown job.
 */
public final class JobsAdminExample {
    /**
     * Project and credentials shared by every client the example builds.
     */
    private static final String PROJECT = "dx-example", USER = "example-user", SECRET = "example-secret";

    private JobsAdminExample() {
    }

    public static void main(String[] args) throws Exception {
        // A seed already named by the system property is kept; otherwise the bundled resource is
        // copied to a temp file, whose path is then set as the property.
        if (System.getProperty(Platform.SEED_PROPERTY) == null) {
            Path seed = Files.createTempFile("dalverix-platform-seed", ".json");
            try (InputStream in = JobsAdminExample.class.getResourceAsStream("/platform-seed.json")) {
                Files.copy(in, seed, StandardCopyOption.REPLACE_EXISTING);
            }
            System.setProperty(Platform.SEED_PROPERTY, seed.toString());
        }
        List<String> hashcodes = new ArrayList<>();
        // current is created with authorize false and closed with true; both append to hashcodes,
        // in that order.
        String current = jobWithFile("Admin example (current)", "/admin-example/current.txt", "Hello\nWorld\n", false, hashcodes);
        String closed = jobWithFile("Admin example (closed)", "/admin-example/closed.txt", "Goodbye\n", true, hashcodes);
        System.out.println("uploaded: job " + current + " (awaiting authorization), job " + closed + " (authorized); hashcodes " + hashcodes);

        TranslationJobAdminApi admin = new TranslationJobAdminApiFactory().buildApi(USER, SECRET);
        // One lookup with all collected hashcodes; the response splits the matching jobs into
        // current and closed ones, which are printed separately below.
        TranslationJobFoundByContentResponsePTO found = admin.findJobsByContent(PROJECT, new TranslationJobFindByContentCommandPTO(hashcodes));
        found.getCurrentTranslationJobs().forEach(job -> System.out.println("current: job " + job.getTranslationJobUid()
                + " '" + job.getJobName() + "' " + job.getTargetLocaleId() + " " + job.getHashcodes()));
        found.getClosedJobs().forEach(job -> System.out.println("closed:  job " + job.getTranslationJobUid()
                + " " + job.getTargetLocaleId() + " " + job.getHashcodes()));

        // The known job's check returns normally; only the unknown uid is expected to throw.
        admin.checkStatusForJob(PROJECT, current);
        System.out.println("check-status " + current + ": ok");
        try {
            admin.checkStatusForJob(PROJECT, "no-such-job");
        } catch (NotFoundErrorException e) {
            System.out.println("check-status no-such-job: " + e.getClass().getSimpleName() + " " + e.getErrors());
        }
    }

    /** Creates a job, uploads one plain text file into a batch for it, executes the batch; adds the file's string hashcodes. */
    private static String jobWithFile(String name, String fileUri, String text, boolean authorize, List<String> hashcodes) {
        // All three clients are closed when the method returns, so every job gets a fresh set.
        try (JobFacadeApi jobs = new JobFacadeApiFactory().buildApi(USER, SECRET);
             JobBatchesApi batches = new JobBatchesApiFactory().buildApi(USER, SECRET);
             net.dalverix.api.internal.files.v2.FilesApi files = new FilesApiFactory(new ClientFactory()).buildApi(USER, SECRET)) {
            // Only a name and the single target locale fr-FR are given; the other fields are null.
            String jobUid = jobs.createJob(PROJECT, new CreateJobCommandPTO(name, null, Collections.singletonList("fr-FR"), null, null))
                    .getTranslationJobUid();
            // The authorize flag is fixed when the batch is created, before any file is added.
            String batchUid = batches.createBatch(PROJECT, jobUid, authorize);
            FileUploadPTO upload = new FileUploadPTO();
            upload.setFile(text.getBytes(StandardCharsets.UTF_8));
            upload.setFileUri(fileUri);
            upload.setFileType("PLAIN_TEXT");
            // The file is added to the batch before the batch executes; executeBatch gets null for
            // its last argument.
            batches.uploadFile(PROJECT, batchUid, upload);
            batches.executeBatch(PROJECT, batchUid, null);
            // Reads the strings back by the same fileUri and appends each one's hashcode to the
            // caller's list.
            files.getFileStrings(PROJECT, fileUri).getStrings().stream().map(FileStringPTO::getHashcode).forEach(hashcodes::add);
            return jobUid;
        }
    }
}
