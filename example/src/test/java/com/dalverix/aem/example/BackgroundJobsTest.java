/*
 * Exercises background behaviour of a shared test host through HTTP calls, direct service calls
 * and repository access, polling until each effect appears. One resolver is shared by all tests
 * and refreshed before reads, so it sees commits made by the host's own threads. Helpers scan
 * workflow instance metadata, run JCR-SQL2 queries and load JSON content, while eventually retries
 * a supplier every half second for up to 90 seconds.
 */
package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.Appender;
import com.adobe.granite.workflow.WorkflowSession;
import com.dalverix.aem.connector.automation.impl.republish.AutoRepublishPollingJob;
import com.dalverix.api.stub.Platform;
import com.dalverix.connectors.appenders.logback.ExternalAppender;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.jcr.query.Query;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

/** The jobs that run on their own in the host: auto-republish, launch promotion, legacy clean-up, external logging. */
class BackgroundJobsTest {

    private static final String SITE = "/content/dalverix-example";
    private static final String RECORDS = "/content/projects/dalverix-metadata/republish";
    /**
     * Shared by all tests; set once in start.
     */
    private static ExampleHost host;
    private static ResourceResolver rr;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.host();
        rr = host.resourceResolver();
    }

    @Test
    void aPageTranslatedAndPublishedAgainIsResentByOneRepublishRunOnly() throws Exception {
        // Starts an authorized page translation into de; the status only confirms the request was
        // accepted.
        assertEquals(200, TestHost.post("/services/dalverix/job/workflows/page", "payload", SITE + "/en/about.html",
            "targetLocaleCodes", "de", "jobName", "Republish", "authorizeJob", "true").statusCode());
        // Waits until a workflow named Republish has recorded its job uid in its metadata.
        String jobUid = eventually(() -> workflows("jobName", "Republish").stream().map(m -> m.get("jobUid", String.class))
            .filter(uid -> uid != null).findFirst().orElse(null));
        // the flow's upload wrote the record, its download of the translation marked it COMPLETED
        ValueMap record = eventually(() -> first("SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE('" + RECORDS
            + "') AND s.[dalverixJobUid] = '" + jobUid + "' AND s.[translationStatus] = 'COMPLETED'"));
        assertEquals(SITE + "/de/about", record.get("targetContentPath"));
        assertEquals(SITE + "/en/about", record.get("sourceContentPath"));

        // The file is published on the platform first; the trigger then only has to be accepted
        // with 202, and the run it starts is awaited below.
        Platform.get().publish("dx-example", record.get("fileUri", String.class));
        assertEquals(202, TestHost.get("/services/dalverix/debug/auto-republish-trigger").statusCode());
        // Done means exactly one republish workflow for the job and no lock node under the
        // records, that is, the run has finished and released its lock.
        eventually(() -> republished(jobUid).size() == 1 && rr.getResource(RECORDS + "/.lock") == null ? true : null);
        assertEquals(SITE + "/en/about", republished(jobUid).get(0).get("sourcePathList", String[].class)[0]);

        // A second run, called directly and synchronously, must not start another workflow for the
        // same job.
        host.getService(AutoRepublishPollingJob.class).runOnce();
        assertEquals(1, republished(jobUid).size());
    }

    @Test
    void theExampleLaunchIsPromotedWhenItsTranslationJobPodTurnsReadyForReview() throws Exception {
        String source = SITE + "/fr/about";
        String launch = "/content/launches/2026/12/17/fr-about-update";
        // The page starts with its original title, so a later title change can only come from the
        // promotion.
        assertEquals("À propos", rr.getResource(source + "/jcr:content").getValueMap().get("jcr:title"));
        String pod = "/content/projects/background-launch/jcr:content/dashboard/gadgets/translationjob";
        // The pod's object points into the launch as the launch path followed by the source path.
        load(pod, "{'jcr:primaryType':'nt:unstructured','sling:resourceType':'cq/gui/components/projects/admin/pod/translationjobpod',"
            + "'translationStatus':'COMMITTED_FOR_TRANSLATION','object':{'jcr:primaryType':'nt:unstructured',"
            + "'sling:resourceType':'cq/gui/components/projects/admin/card/translation_object','sourcePath':'" + launch + source + "'}}");
        rr.commit();

        // The status change is committed separately, after the pod exists, so it arrives as a
        // modification of an existing node.
        rr.getResource(pod).adaptTo(ModifiableValueMap.class).put("translationStatus", "READY_FOR_REVIEW");
        rr.commit();
        // The wait ends when the source page shows the launch's title.
        eventually(() -> "À propos de nous".equals(rr.getResource(source + "/jcr:content").getValueMap().get("jcr:title")) ? true : null);
    }

    @Test
    void theLegacyModelsAreRemovedOnStartWhileTheirIdsStillResolve() throws Exception {
        // Refreshed so the resolver sees the removal that another session made at start.
        rr.refresh();
        assertNull(rr.getResource("/etc/workflow/models/dalverix"));
        // The model is still found by its old id even though its node under /etc is gone.
        assertNotNull(rr.adaptTo(WorkflowSession.class).getModel("/etc/workflow/models/dalverix/wcm-translate/jcr:content/model"));
    }

    @Test
    void theExternalAppenderIsRegisteredForTheConnectorLoggersAndKeepsTheirEvents() throws Exception {
        // Takes the first Appender service found.
        ServiceReference<Appender> ref = host.bundleContext().getServiceReferences(Appender.class, null).iterator().next();
        ExternalAppender appender = (ExternalAppender) host.bundleContext().getService(ref);
        assertEquals("ExternalLoggingAppender", appender.getName());
        // attached as the host's logging attaches Appender services: to the loggers the "loggers" property names
        LoggerContext logging = new LoggerContext();
        appender.setContext(logging);
        appender.start();
        for (String logger : (String[]) ref.getProperty("loggers")) {
            logging.getLogger(logger).addAppender(appender);
        }
        logging.getLogger("com.dalverix.aem.connector.Example").info("sent {}", "page");
        logging.getLogger("org.example.Other").info("not sent");
        assertEquals(1, appender.getEvents().size());
        // The expected event has a bracketed prefix, the logger name shortened to initials except
        // its last part, a # with digits, and the formatted message.
        assertTrue(appender.getEvents().get(0).matches("\\[.+\\] c\\.d\\.a\\.c\\.Example#\\d+ sent page"), appender.getEvents().get(0));
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Metadata of the workflows the auto-republish started for the job. */
    private static List<ValueMap> republished(String jobUid) {
        // Collects every auto-republish workflow, then keeps those for the job uid.
        return workflows("dalverixTriggerSource", "AUTO_REPUBLISH").stream().filter(m -> jobUid.equals(m.get("jobUid"))).collect(Collectors.toList());
    }

    /** Metadata of the workflow instances whose metadata holds the value under the key. */
    private static List<ValueMap> workflows(String key, String value) {
        rr.refresh();
        List<ValueMap> found = new ArrayList<>();
        Resource root = rr.getResource("/var/workflow/instances/server0");
        // Instances lie two levels below the root, a folder and then the workflow; a missing root
        // gives an empty list.
        for (Resource day : root == null ? List.<Resource>of() : root.getChildren()) {
            for (Resource wf : day.getChildren()) {
                Resource meta = wf.getChild("metaData");
                if (meta != null && value.equals(meta.getValueMap().get(key))) {
                    found.add(meta.getValueMap());
                }
            }
        }
        return found;
    }

    private static ValueMap first(String sql) {
        rr.refresh();
        // Only the first hit's properties are returned; null means no hit yet, which keeps
        // eventually polling.
        Iterator<Resource> hits = rr.findResources(sql, Query.JCR_SQL2);
        return hits.hasNext() ? hits.next().getValueMap() : null;
    }

    private static void load(String path, String json) {
        // Single quotes become double quotes so the JSON can be written in Java strings without
        // escaping; an apostrophe inside a value would be turned into a double quote as well.
        host.load().json(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)), path);
    }

    /** Waits (bounded) for a non-null value. */
    private static <T> T eventually(Supplier<T> value) throws Exception {
        // Checks before waiting, fails the test once 90 seconds have passed, and sleeps half a
        // second then refreshes the shared resolver between tries.
        long end = System.currentTimeMillis() + 90_000;
        for (T v = value.get(); ; v = value.get()) {
            if (v != null) {
                return v;
            }
            assertTrue(System.currentTimeMillis() < end, "not reached in time");
            Thread.sleep(500);
            rr.refresh();
        }
    }
}
