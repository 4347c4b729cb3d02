/*
 * Drives the context channel from both ends: the platform requests context for file URIs and the
 * test reads what the host sent back, while HTTP calls reach the host's info, connection check and
 * lock reset endpoints. Order matters only for the first test, which must be the one to open the
 * channel. The lock race calls ContextLockService directly from two threads released together by a
 * barrier. Polling waits up to 60 seconds in 300 ms steps.
 */
package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalverix.aem.connector.context.impl.ContextLockSettings;
import com.dalverix.aem.connector.context.impl.connection.config.ContextLockService;
import com.dalverix.api.stub.Platform;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.jcr.Session;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The context channel (002_context): the platform asks the host for rendered pages and resources over it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContextChannelTest {

    private static final String PROJECT = "dx-example";
    private static final String SITE = "/content/dalverix-example";
    private static final String CONFIG = "/conf/dalverix-example/settings/cloudconfigs/translation/dalverix-translation/dalverix-example";
    private static final String CONTEXT = "/services/dalverix/context/";
    /**
     * Parent of the lock nodes, one for each project, named by project uid.
     */
    private static final String LOCKS = "/var/dalverix-connector/contextLock";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.host();
    }

    /** First, so that the channel is opened by the translation (its started event), not by the check servlet. */
    @Test
    @Order(1)
    void aPageTranslationOpensTheChannelAndThePlatformGetsThePageItsImageAndErrors() throws Exception {
        // A French translation with a due date; opening the channel is expected to follow from it.
        assertEquals(200, TestHost.post("/services/dalverix/job/workflows/page", "payload", SITE + "/en/about.html",
            "targetLocaleCodes", "fr", "jobName", "Context", "jobDueDate", "2027-01-31T10:00:00.000Z").statusCode());
        // Waits for a context entry whose file URI ends in a colon followed by the French page
        // path.
        String fileUri = eventually(() -> context().keySet().stream().filter(uri -> uri.endsWith(":" + SITE + "/fr/about"))
            .findFirst().orElse(null));
        assertNotNull(lock(PROJECT), "the channel is opened under the project's lock");
        String html = context().get(fileUri);
        assertTrue(html.contains("data-path=\"" + SITE + "/fr/about/jcr:content/root/text\"") && html.contains("<img"), html);
        // Keeps everything up to and including the first colon; for abc:/content/x the prefix is
        // abc:, and it is reused to request other paths.
        String prefix = fileUri.substring(0, fileUri.indexOf(':') + 1);
        assertTrue(eventually(() -> context().get(prefix + "/content/dam/dalverix-example/en/logo.svg")).contains("<svg"));
        // a plus sign in a name stays a plus sign
        String plus = "/content/dam/dalverix-example/en/logo+mark.svg";
        // The copy is made at JCR level, so the new asset exists without any upload step.
        host.resourceResolver().adaptTo(Session.class).getWorkspace().copy("/content/dam/dalverix-example/en/logo.svg", plus);
        Platform.get().requestContext(PROJECT, prefix + plus);
        assertTrue(eventually(() -> context().get(prefix + plus)).contains("<svg"), context().get(prefix + plus));

        // A path outside content is answered with a fixed error text, while a missing page under
        // the site gets its 404 noted in the context.
        Platform.get().requestContext(PROJECT, "x:/etc/dalverix");
        Platform.get().requestContext(PROJECT, prefix + SITE + "/fr/missing");
        assertEquals("ERROR [It's not possible to provide context for this file]", eventually(() -> context().get("x:/etc/dalverix")));
        assertTrue(eventually(() -> context().get(prefix + SITE + "/fr/missing")).contains("HTTP code: 404"));

        HttpResponse<String> info = TestHost.get(CONTEXT + "info", "fileUri", fileUri);
        assertEquals(200, info.statusCode());
        assertTrue(info.body().contains("\"relativePath\":\"" + SITE + "/fr/about.html?wcmmode\\u003ddisabled\""), info.body());
        // A file URI outside content is rejected with 400.
        assertEquals(400, TestHost.get(CONTEXT + "info", "fileUri", "x:/etc/dalverix").statusCode());
    }

    @Test
    void theCheckAnswers200ForTheExampleConfigAnd400ForABrokenOne() throws Exception {
        // The body is given as the assertion message, so a failing status shows the servlet's
        // reason.
        HttpResponse<String> ok = TestHost.get(CONTEXT + "connection/check", "configPath", CONFIG);
        assertEquals(200, ok.statusCode(), ok.body());
        assertEquals(400, TestHost.get(CONTEXT + "connection/check", "configPath", "/conf/missing").statusCode());

        ResourceResolver rr = host.resourceResolver();
        // Copies the working config under /var and points it at an unknown project, so the check
        // finds a config and fails only on the project.
        String broken = rr.copy(CONFIG, "/var/dalverix-connector").getPath();
        rr.getResource(broken + "/jcr:content").adaptTo(ModifiableValueMap.class).put("projectId", "dx-unknown");
        rr.commit();
        try {
            HttpResponse<String> failed = TestHost.get(CONTEXT + "connection/check", "configPath", broken);
            assertEquals(400, failed.statusCode());
            assertTrue(failed.body().contains("Error during checking gateway connection"), failed.body());
        } finally {
            // Removed even when an assertion fails, so later tests see no extra config.
            rr.delete(rr.getResource(broken));
            rr.commit();
        }
    }

    @Test
    void theLockResetDeletesAProjectsLockNode() throws Exception {
        ResourceResolver rr = host.resourceResolver();
        // A lock node held by another owner.
        rr.create(rr.getResource(LOCKS), "dx-stale", Map.of("owner", "elsewhere"));
        rr.commit();
        assertEquals(200, TestHost.get(CONTEXT + "locker/reset", "projectUid", "dx-stale").statusCode());
        assertNull(lock("dx-stale"));
        // A second reset finds nothing and is answered 404; a uid holding a relative path is also
        // answered 404.
        assertEquals(404, TestHost.get(CONTEXT + "locker/reset", "projectUid", "dx-stale").statusCode());
        assertEquals(404, TestHost.get(CONTEXT + "locker/reset", "projectUid", "../contextLock").statusCode());
    }

    @Test
    void ofTwoHostsTakingAFreeLockAtOnceOnlyOneGetsIt() throws Exception {
        ContextLockService locks = host.getService(ContextLockService.class);
        ExecutorService hosts = Executors.newFixedThreadPool(2);
        try {
            // A hundred fresh project uids, so every round starts with a free lock that earlier
            // rounds cannot affect.
            for (int i = 0; i < 100; i++) {
                String projectUid = "dx-race-" + i;
                // The barrier holds each thread until both are ready, so the two tryLock calls
                // start together.
                CyclicBarrier atOnce = new CyclicBarrier(2);
                List<Callable<Boolean>> takes = Stream.of("host-a", "host-b").map(owner -> (Callable<Boolean>) () -> {
                    atOnce.await();
                    return locks.tryLock(lockSettings(owner, projectUid));
                }).collect(Collectors.toList());
                int owners = 0;
                for (Future<Boolean> taken : hosts.invokeAll(takes)) {
                    // get rethrows any exception from tryLock, which fails the round.
                    owners += taken.get() ? 1 : 0;
                }
                // Exactly one owner per round; the project uid is the failure message.
                assertEquals(1, owners, projectUid);
            }
        } finally {
            hosts.shutdown();
        }
    }

    /**
     * The two settings differ only in owner name; expiry of 60 and keep-alive of 20 seconds are
     * the same for both.
     */
    private static ContextLockSettings lockSettings(String ownerName, String projectUid) {
        return new ContextLockSettings() {
            public int getExpirationPeriodInSeconds() {
                return 60;
            }

            public int getKeepAlivePeriodInSeconds() {
                return 20;
            }

            public String getOwnerName() {
                return ownerName;
            }

            public String getProjectUid() {
                return projectUid;
            }
        };
    }

    /**
     * Context the platform has received for the project, keyed by file URI; entries arrive
     * asynchronously.
     */
    private static Map<String, String> context() {
        return Platform.get().context(PROJECT);
    }

    /**
     * Refreshed first, so a lock written or deleted by another session is seen.
     */
    private static Object lock(String projectUid) {
        host.resourceResolver().refresh();
        return host.resourceResolver().getResource(LOCKS + "/" + projectUid);
    }

    /**
     * Checks before waiting and sleeps 300 ms between tries; nothing is refreshed here, so
     * suppliers that read the repository refresh on their own, as lock does.
     */
    private static <T> T eventually(Supplier<T> value) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        for (T v = value.get(); ; v = value.get()) {
            if (v != null) {
                return v;
            }
            assertTrue(System.currentTimeMillis() < end, "not there in time");
            Thread.sleep(300);
        }
    }
}
