/*
 * Drives real platform clients wired by PlatformWiring into three error cases and checks the
 * connector exception each one raises. A token the platform rejects gives AuthenticationException.
 * Loading an unknown job gives NotFoundException, with the SDK's NotFoundErrorException as its
 * cause. A second upload into a batch that was already executed gives BatchIsNotSuitableException.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.impl.integration.AuthenticationException;
import com.dalverix.aem.connector.core.impl.integration.BatchIsNotSuitableException;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClientFactory;
import com.dalverix.aem.connector.core.impl.integration.NotFoundException;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;

import java.util.Collections;

import org.apache.sling.testing.mock.osgi.junit5.OsgiContext;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContextExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.dalverix.aem.connector.core.impl.integration.platform.PlatformWiring.PROJECT;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SDK errors reach the callers as the connector exceptions they catch. */
@ExtendWith(OsgiContextExtension.class)
class ApiExceptionMapperTest {
    private final OsgiContext context = new OsgiContext();

    @Test
    void mapsPlatformErrorsToConnectorExceptions() throws Exception {
        PlatformWiring.register(context);
        JobApiClientFactory jobApiClientFactory = context.getService(JobApiClientFactory.class);
        // Two job clients come from one factory with different tokens: the one built with "wrong"
        // must fail to authenticate, and the other creates the job used for the batch case.
        try (JobApiClient intruder = jobApiClientFactory.createClient(PlatformWiring.config("wrong"));
             JobApiClient jobs = jobApiClientFactory.createClient(PlatformWiring.config("secret1"));
             DalverixPlatformClient platform = context.getService(DalverixPlatformClientFactory.class).createClient(PlatformWiring.config("secret1"))) {
            assertThrows(AuthenticationException.class, () -> intruder.createJob("Intruder job", Collections.singleton("fr-FR"), null));

            NotFoundException notFound = assertThrows(NotFoundException.class, () -> jobs.loadJob("no-such-job"));
            assertTrue(notFound.getCause() instanceof NotFoundErrorException);

            // The nanoTime suffix gives the job a name no other job created on the platform
            // shares.
            String batchUid = platform.createBatch(PROJECT, jobs.createJob("Errors job " + System.nanoTime(), Collections.singleton("fr-FR"), null), false);
            // The first upload goes in before execution and is accepted; only the upload sent
            // after executeBatch must fail.
            platform.sendForTranslation(PlatformWiring.upload(batchUid, "errors:/content/site/en/page", "fr-FR"));
            platform.executeBatch(PROJECT, batchUid);
            assertThrows(BatchIsNotSuitableException.class,
                    () -> platform.sendForTranslation(PlatformWiring.upload(batchUid, "errors:/content/site/en/other", "fr-FR")));
        }
    }
}
