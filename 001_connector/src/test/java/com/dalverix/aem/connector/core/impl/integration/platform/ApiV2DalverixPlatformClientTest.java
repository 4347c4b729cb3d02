/*
 * Runs the connector's send path end to end against the seeded platform: a job with two target
 * locales, one batch for it, one upload per locale, batch execution, then job authorization. It
 * then checks that each file reports COMPLETED and that its published translation is the source
 * XML with every text prefixed by the locale in brackets. The job client and the platform client
 * are built from the same configuration, so both act on project p1 as the same user.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClientFactory;
import com.dalverix.api.files.v2.pto.RetrievalType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContext;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContextExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.dalverix.aem.connector.core.impl.integration.platform.PlatformWiring.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;

@ExtendWith(OsgiContextExtension.class)
class ApiV2DalverixPlatformClientTest {
    private final OsgiContext context = new OsgiContext();

    /** As the connector sends a page: one file per AEM translation job, i.e. per target locale, into one batch. */
    @Test
    void translatesTheFilesOfAnExecutedBatchOnceTheJobIsAuthorized() throws Exception {
        PlatformWiring.register(context);
        DalverixConfig config = PlatformWiring.config("secret1");
        List<String> locales = Arrays.asList("fr-FR", "de-DE");
        try (JobApiClient jobs = context.getService(JobApiClientFactory.class).createClient(config);
             DalverixPlatformClient client = context.getService(DalverixPlatformClientFactory.class).createClient(config)) {
            String jobUid = jobs.createJob("Batch job " + System.nanoTime(), locales, null);
            String batchUid = client.createBatch(PROJECT, jobUid, false);
            for (String locale : locales) {
                client.sendForTranslation(PlatformWiring.upload(batchUid, fileUri(jobUid, locale), locale));
            }
            // The batch is executed only after every upload is in, and the job is authorized only
            // after execution; the status and content checks below rely on this order.
            client.executeBatch(PROJECT, batchUid);
            jobs.authorizeJob(jobUid);

            for (String locale : locales) {
                assertEquals(DalverixFacade.Status.COMPLETED, client.getStatus(PROJECT, fileUri(jobUid, locale), locale));
                try (InputStream translated = client.getTranslated(PROJECT, fileUri(jobUid, locale), locale, RetrievalType.PUBLISHED)) {
                    // For fr-FR the expected text is <page><title>[fr-FR] Hello</title><p>[fr-FR]
                    // World</p></page>.
                    String prefix = "[" + locale + "] ";
                    assertEquals(PlatformWiring.XML.replace("Hello", prefix + "Hello").replace("World", prefix + "World"),
                            IOUtils.toString(translated, StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * The part before the colon differs per locale, so both uploads of the same page get distinct
     * URIs; jobUid "j1" and "de-DE" give "j1-de-DE:/content/site/en/page".
     */
    private static String fileUri(String jobUid, String locale) {
        return jobUid + "-" + locale + ":/content/site/en/page";
    }
}
