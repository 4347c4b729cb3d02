/*
 * Drives the connector's job workflow servlet over HTTP the way the translation dialog does, then
 * polls the host until the workflow it started ends, and checks the platform job and the
 * repository content that comes back. All tests share one host from TestHost, so repository
 * changes and platform jobs made by one test stay visible to the others. A test posts to SERVICE,
 * waits on the workflow instance through await, loads the job through job, and polls translated
 * content through eventually. The host's workflows finish asynchronously, so every check of
 * results goes through await or eventually, and each of them refreshes the resolver before
 * reading.
 */
package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowSession;
import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.ui.DalverixJobWorkflowServlet;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Dalverix workflows as the translation dialog starts them and the host runs the connector's models. */
class TranslationWorkflowsTest {

    private static final String SITE = "/content/dalverix-example";
    private static final String DAM = "/content/dam/dalverix-example";
    /**
     * The servlet picks its model from the last segment (page, asset or form), appended to this
     * prefix.
     */
    private static final String SERVICE = "/services/dalverix/job/workflows/";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.host();
    }

    @Test
    void pagesGoThroughTheWcmModelIntoAnAuthorizedJobAndComeBackTranslated() throws Exception {
        // Two pages in one payload, separated by ';'. Repeating targetLocaleCodes gives two target
        // locales.
        assertEquals(200, TestHost.post(SERVICE + "page", "payload", SITE + "/en.html;" + SITE + "/en/about.html",
            "targetLocaleCodes", "fr", "targetLocaleCodes", "de", "jobName", "Pages", "jobDueDate", "2027-01-31T10:00:00.000Z",
            "authorizeJob", "true").statusCode());
        Resource wf = await("Pages");
        Job job = job(wf);
        // Either state passes, because translations may already have come back by the time the job
        // is loaded.
        assertTrue(job.getState() == Job.State.IN_PROGRESS || job.getState() == Job.State.COMPLETED, "authorized");
        // Both counts go into one assertion, so a failure shows both numbers: four source files
        // for the two pages and two target locales.
        assertEquals(List.of(4, 2), List.of(job.getSourceFiles().size(), job.getTargetLocaleIds().size()));
        // Two translation job pods, the same number as the target locales in this request.
        assertEquals(2, pods(wf));
        // Translations are written back asynchronously. The check expects the title of the French
        // about page and of the German root page to begin with the locale tag.
        eventually(() -> title(SITE + "/fr/about").startsWith("[fr-FR]") && title(SITE + "/de").startsWith("[de-DE]"));
        // The notice task is found by its name and by the job uid in its description.
        assertTrue(task("Dalverix: Content was submitted", job.getUid()));
    }

    @Test
    void deepPagesGoLessTheExcludedOnesIntoAnExistingUnauthorizedJobWithItsFieldsAndWorkflows() throws Exception {
        // The job is created through the API first, so the servlet receives an existing jobUid
        // rather than making a new job.
        String jobUid;
        try (JobApiClient client = client()) {
            jobUid = client.createJob("Deep", List.of("fr-FR"), null);
        }
        // Deep submission of the whole English tree, leaving out the products subtree. The form
        // also carries the uid-cf-owner custom field and a per-locale workflow as JSON.
        assertEquals(200, TestHost.post(SERVICE + "page", "payload", SITE + "/en", "targetLocaleCodes", "fr", "isDeep", "true",
            "excludedPaths", SITE + "/en/products", "jobUid", jobUid, "jobName", "Deep", "uid-cf-owner", "Ann",
            "localeWorkflows", "[{\"targetLocale\":\"fr-FR\",\"workflowUid\":\"wf-translation\"}]").statusCode());
        Job job = job(await("Deep"));
        // The request sends no authorizeJob, so the pre-created job stays AWAITING_AUTHORIZATION.
        assertEquals(List.of(jobUid, Job.State.AWAITING_AUTHORIZATION), List.of(job.getUid(), job.getState()));
        // The excluded products branch leaves two source files.
        assertEquals(2, job.getSourceFiles().size());
        assertTrue(job.getSourceFiles().stream().anyMatch(f -> f.endsWith("/fr/about")));
        // The value comes from the uid-cf-owner form field.
        assertEquals("Ann", job.getCustomFields().get(0).getFieldValue());
    }

    @Test
    void pseudoPagesComeBackPseudoTranslatedWithoutTheirBatchBeingExecuted() throws Exception {
        // The German title is first set to "Alt" and committed, so the later prefix check passes
        // only if pseudo translation rewrites it.
        Resource about = host.resourceResolver().getResource(SITE + "/de/about/jcr:content");
        about.adaptTo(ModifiableValueMap.class).put("jcr:title", "Alt");
        host.resourceResolver().commit();
        assertEquals(200, TestHost.post(SERVICE + "page", "payload", SITE + "/en/about", "targetLocaleCodes", "de", "pseudo", "true",
            "jobName", "Pseudo", "authorizeJob", "true").statusCode());
        eventually(() -> title(SITE + "/de/about").startsWith("[de-DE]"));
        try (JobApiClient client = client()) {
            // Passing false returns as soon as the workflow has recorded a jobUid, without waiting
            // for it to end.
            Job job = client.loadJob(await("Pseudo", false).getChild("metaData").getValueMap().get("jobUid", String.class));
            assertTrue(job.getSourceFiles().isEmpty(), "pseudo content reached the job");
        }
    }

    @Test
    void assetsGetTheirMissingLanguageCopiesAndGoThroughTheDamModel() throws Exception {
        // Two assets of different types, into two locales.
        assertEquals(200, TestHost.post(SERVICE + "asset", "payload", DAM + "/en/brochure.txt;" + DAM + "/en/logo.svg",
            "targetLocaleCodes", "fr", "targetLocaleCodes", "de", "jobName", "Assets", "authorizeJob", "true").statusCode());
        Resource wf = await("Assets");
        Job job = job(wf);
        // the SVG is sent too, but the connector uploads no image/svg+xml: its objects stay out of the job
        assertEquals(List.of(2, 2), List.of(job.getSourceFiles().size(), job.getTargetLocaleIds().size()));
        // The German copy of the logo exists even though the logo is not among the job's source
        // files.
        assertTrue(host.resourceResolver().getResource(DAM + "/de/logo.svg") != null, "missing copy created");
        assertEquals(2, pods(wf));
        // text reads the original rendition's bytes, so this compares file content rather than
        // metadata.
        eventually(() -> text(DAM + "/de/brochure.txt").startsWith("[de-DE]") && text(DAM + "/fr/brochure.txt").startsWith("[fr-FR]"));
    }

    @Test
    void aFormGoesThroughTheFormModel() throws Exception {
        String form = "/content/forms/af/dalverix-example/contact";
        assertEquals(200, TestHost.post(SERVICE + "form", "payload", form, "targetLocaleCodes", "fr", "targetLocaleCodes", "de",
            "jobName", "Form", "authorizeJob", "true").statusCode());
        Resource wf = await("Form");
        Job job = job(wf);
        assertEquals(2, job.getTargetLocaleIds().size());
        assertEquals(2, pods(wf));
        // a form has no language copies: its translations are kept apart from it, one dictionary per language
        eventually(() -> title(form + "/dictionary/fr").equals("[fr-FR] Contact us") && title(form + "/dictionary/de").equals("[de-DE] Contact us"));
        // The source form's own title must stay untranslated.
        assertEquals("Contact us", title(form));
    }

    @Test
    void aPageOfTheMachineTranslationSiteComesBackTranslatedByTheInstantService() throws Exception {
        String site = "/content/dalverix-example-mt";
        assertEquals(200, TestHost.post(SERVICE + "page", "payload", site + "/en/news", "targetLocaleCodes", "de", "jobName", "Machine",
            "authorizeJob", "true").statusCode());
        // An empty source list means the page did not reach the job itself. The assertion message
        // states the opposite case.
        assertTrue(job(await("Machine")).getSourceFiles().isEmpty(), "the page went into the job's batch");
        // Both the page title and a title component inside the page must come back translated.
        eventually(() -> title(site + "/de/news").equals("[de-DE] News") && title(site + "/de/news/jcr:content/root/title").equals("[de-DE] Latest news"));
    }

    @Test
    void mistakesAnswerAsTheCodeSays() throws Exception {
        // the dialog's validator: no target locale, an unmapped one
        String validator = "/services/dalverix/target/locales/validator";
        // No targetLocaleCodes at all is refused with 400.
        assertEquals(400, TestHost.get(validator, "payload", SITE + "/en").statusCode());
        HttpResponse<String> unmapped = TestHost.get(validator, "payload", SITE + "/en", "targetLocaleCodes", "xx");
        assertEquals(400, unmapped.statusCode());
        // The message arrives inside a JSON string, so its quotes appear as backslash-quote in the
        // body.
        assertTrue(unmapped.body().contains("There is no mapping from AEM locale \\\"xx\\\""), unmapped.body());

        // the job servlet refuses an unmapped locale and a job name in use before any workflow starts
        Resource en = host.resourceResolver().getResource(SITE + "/en");
        // Puts the name "Taken" in use before the servlet is asked to reuse it.
        try (JobApiClient client = client()) {
            client.createJob("Taken", List.of("fr-FR"), null);
        }
        // The count taken here is compared after both refusals, to show that neither started a
        // wcm-translate instance.
        int started = instances();
        // Each pair is a target locale and a job name. "taken" in lower case must still be
        // refused, so the name check may not depend on case.
        for (String[] mistake : new String[][] {{"xx", "Unmapped"}, {"fr", "taken"}}) {
            HttpResponse<String> refused = TestHost.post(SERVICE + "page", "payload", en.getPath(), "targetLocaleCodes", mistake[0],
                "jobName", mistake[1]);
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("Config validation failed"), refused.body());
        }
        assertEquals(started, instances());

        // a workflow the account may not use: the step's notice, then termination
        assertEquals(200, TestHost.post(SERVICE + "page", "payload", SITE + "/en/about", "targetLocaleCodes", "fr", "jobName", "Nope",
            "localeWorkflows", "[{\"targetLocale\":\"fr-FR\",\"workflowUid\":\"wf-nope\"}]").statusCode());
        // The workflow starts (200), but the step terminates it because the account may not use
        // this workflow.
        assertEquals("ABORTED", await("Nope").getValueMap().get("status"));
        // The notice names the refused workflow uid in its description.
        assertTrue(task("Dalverix: Content was not submitted", "wf-nope"));

        // a workflow started without target locales: the step's notice, then termination
        WorkflowSession session = host.resourceResolver().adaptTo(WorkflowSession.class);
        // Started directly through the WorkflowSession, bypassing the servlet. The metadata has a
        // jobName but no target locales.
        session.startWorkflow(session.getModel(DalverixJobWorkflowServlet.WCM_TRANSLATE_MODEL_PATH),
            session.newWorkflowData("JCR_PATH", SITE + "/en/about"), Map.of("jobName", "No locales"));
        Resource wf = await("No locales");
        assertEquals("ABORTED", wf.getValueMap().get("status"));
        assertTrue(task("Dalverix: Content was not submitted", "Your content is not submitted to Dalverix."));
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Waits (bounded) for the workflow started with the job name to end. */
    private static Resource await(String jobName) throws Exception {
        return await(jobName, true);
    }

    /** Waits (bounded) for the workflow started with the job name to have a job (and to end, if asked). */
    private static Resource await(String jobName, boolean ended) throws Exception {
        // Polls every 500 ms for at most 180 s, so about 360 rounds before it fails.
        long end = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < end) {
            // Without a refresh, the resolver could keep showing state from before the workflow
            // threads committed.
            host.resourceResolver().refresh();
            for (Resource wf : workflows()) {
                Resource meta = wf.getChild("metaData");
                // The match is on the jobName stored in metaData. When ended is true, any status
                // other than RUNNING counts as finished; when it is false, only the presence of
                // jobUid counts.
                if (meta != null && jobName.equals(meta.getValueMap().get("jobName"))
                    && (ended ? !"RUNNING".equals(wf.getValueMap().get("status")) : meta.getValueMap().containsKey("jobUid"))) {
                    return wf;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("workflow of job " + jobName + " did not end");
    }

    private static List<Resource> workflows() {
        List<Resource> all = new java.util.ArrayList<>();
        // Instances sit one level below server0, in bucket folders, so the grandchildren are
        // collected. A missing root yields an empty list.
        Resource root = host.resourceResolver().getResource("/var/workflow/instances/server0");
        for (Resource day : root == null ? List.<Resource>of() : root.getChildren()) {
            day.getChildren().forEach(all::add);
        }
        return all;
    }

    private static int instances() {
        host.resourceResolver().refresh();
        // Only instances whose names begin with wcm-translate are counted, so instances of other
        // models do not change the result.
        return (int) workflows().stream().filter(wf -> wf.getName().startsWith("wcm-translate")).count();
    }

    private static void eventually(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // The condition is checked before the first sleep, so a condition that is already met
        // returns at once. The resolver is refreshed after each 500 ms wait, and the loop fails
        // after 60 s.
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(500);
            host.resourceResolver().refresh();
        }
    }

    private static JobApiClient client() {
        // The config is always resolved for SITE/en, whatever content the test used, so every
        // client talks to the same account.
        Resource payload = host.resourceResolver().getResource(SITE + "/en");
        DalverixCloudConfig config = host.getService(CloudConfigLocator.class).getCloudConfigAppliedOnResource(payload, DalverixCloudConfig.class);
        return host.getService(JobApiClientFactory.class).createClient(config);
    }

    /** The platform job of the ended workflow, which must have left no error. */
    private static Job job(Resource wf) throws Exception {
        ValueMap meta = wf.getChild("metaData").getValueMap();
        // A workflow that ended with an errorMessage fails here, before the job is loaded.
        assertNull(meta.get("errorMessage"), "errorMessage");
        assertNotNull(meta.get("jobUid"), "jobUid");
        try (JobApiClient client = client()) {
            return client.loadJob(meta.get("jobUid", String.class));
        }
    }

    /** The translation job pods under the workflow's project folder. */
    private static int pods(Resource wf) {
        // The pods live next to the project path stored in metaData, so its last segment is cut
        // off: "/a/b/c" gives "/a/b". count treats a missing resource as 0.
        return count(host.resourceResolver().getResource(StringUtils.substringBeforeLast(wf.getChild("metaData").getValueMap().get("project", ""), "/")));
    }

    private static int count(Resource r) {
        // Counts this node if it is a translation job pod, then recurses into all its descendants.
        int n = r != null && "cq/gui/components/projects/admin/pod/translationjobpod".equals(r.getResourceType()) ? 1 : 0;
        for (Resource child : r == null ? List.<Resource>of() : r.getChildren()) {
            n += count(child);
        }
        return n;
    }

    private static String text(String asset) {
        // A missing asset or rendition reads as "", so startsWith checks simply fail until the
        // content appears.
        Resource data = host.resourceResolver().getResource(asset + "/jcr:content/renditions/original/jcr:content");
        try (InputStream in = data == null ? null : data.adaptTo(InputStream.class)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The title of the page (or, where it has no jcr:content, of the node) at the path. */
    private static String title(String path) {
        Resource r = host.resourceResolver().getResource(path);
        Resource content = r == null ? null : r.getChild("jcr:content");
        // For "/x/page" with a jcr:content child, the title comes from "/x/page/jcr:content". For
        // a dictionary node without one, it comes from the node itself. A missing path gives "".
        return r == null ? "" : (content != null ? content : r).getValueMap().get("jcr:title", "");
    }

    private static boolean task(String name, String text) {
        Resource tasks = host.resourceResolver().getResource("/var/taskmanagement/tasks");
        for (Resource t : tasks == null ? List.<Resource>of() : tasks.getChildren()) {
            // Both the exact task name and a description containing the text must match. A missing
            // tasks folder means no match.
            if (name.equals(t.getValueMap().get("name")) && t.getValueMap().get("description", "").contains(text)) {
                return true;
            }
        }
        return false;
    }
}
