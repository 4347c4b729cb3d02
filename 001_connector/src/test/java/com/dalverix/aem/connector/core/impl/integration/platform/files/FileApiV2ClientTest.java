/*
 * Uploads one file through the platform client into an executed batch whose job is never
 * authorized. The file client then reads the file's status two ways, finds it in the project's
 * file list and deletes it. The test confirms the file is gone both from the list and from
 * single-file status, which then throws NotFoundException.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.files;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClientFactory;
import com.dalverix.aem.connector.core.impl.integration.NotFoundException;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.FileApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.PlatformWiring;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;

import java.util.Collections;

import org.apache.sling.testing.mock.osgi.junit5.OsgiContext;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContextExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.dalverix.aem.connector.core.impl.integration.platform.PlatformWiring.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OsgiContextExtension.class)
class FileApiV2ClientTest {
    private final OsgiContext context = new OsgiContext();

    @Test
    void reportsListsAndDeletesAnUploadedFile() throws Exception {
        PlatformWiring.register(context);
        DalverixConfig config = PlatformWiring.config("secret1");
        // nanoTime keeps the URI, and the job name built from it, unique, so the list and delete
        // checks see only this file.
        String fileUri = "files-" + System.nanoTime() + ":/content/site/en/page";
        try (JobApiClient jobs = context.getService(JobApiClientFactory.class).createClient(config);
             DalverixPlatformClient platform = context.getService(DalverixPlatformClientFactory.class).createClient(config);
             FileApiClient files = context.getService(FileApiClientFactory.class).createClient(config)) {
            String batchUid = platform.createBatch(PROJECT, jobs.createJob("Files job " + fileUri, Collections.singleton("fr-FR"), null), false);
            platform.sendForTranslation(PlatformWiring.upload(batchUid, fileUri, "fr-FR"));
            platform.executeBatch(PROJECT, batchUid);

            // The one-argument status lookup takes the file URI alone; the three-argument form
            // below adds project and locale and returns per-locale string counts.
            assertEquals(fileUri, files.getFileStatus(fileUri).getFileUri());
            FileLocaleStatusResponse status = files.getFileStatus(PROJECT, "fr-FR", fileUri);
            // The 2 strings are the two text nodes of PlatformWiring.XML, and none is completed
            // because the job was never authorized.
            assertEquals(2, status.getTotalStringCount());
            assertEquals(0, status.getCompletedStringCount());
            assertTrue(files.getFilesList(PROJECT).contains(fileUri));

            // After deletion the URI must vanish from the list, and single-file status must fail
            // with NotFoundException.
            files.deleteFile(PROJECT, fileUri);
            assertFalse(files.getFilesList(PROJECT).contains(fileUri));
            assertThrows(NotFoundException.class, () -> files.getFileStatus(fileUri));
        }
    }
}
