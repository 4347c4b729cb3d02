/*
 * Exercises the debug servlets on the shared example host over HTTP. Each test requests one
 * servlet with query parameters and checks the status and the body. The helper json asserts a 200
 * and parses the body, assertError reads the message out of an error response, and strings turns a
 * JSON array into a set so that order does not matter. Two tests share one translation job, made
 * once by translationJob and kept in the static fields folder and jobId. The metadata test first
 * writes two records through MetadataStore and then reads them back through the servlet.
 */
package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowSession;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager.LanguageCopy;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;
import com.dalverix.aem.connector.automation.impl.republish.MetadataRecord;
import com.dalverix.aem.connector.automation.impl.republish.MetadataStore;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationProjectCreateOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

/** The support servlets under /services/dalverix/debug/ on the example host. */
class DebugServletsTest {

    /**
     * Ends with a slash, so every servlet name is appended straight onto it.
     */
    private static final String DEBUG = "/services/dalverix/debug/";
    private static final String SITE = "/content/dalverix-example";
    private static final String LOGO = "/content/dam/dalverix-example/en/logo.svg";
    private static final String CONFIG = "/conf/dalverix-example/settings/cloudconfigs/translation/dalverix-translation/dalverix-example";
    /**
     * The launch master page test expects the French root to sit under this path as LAUNCH + SITE
     * + "/fr".
     */
    private static final String LAUNCH = "/content/launches/2026/12/17/fr-about-update";

    /** A project folder made by the translation project manager, holding the project of a French job of /en/about. */
    private static String folder;
    /**
     * Stays null until translationJob reads the job pod's translationObjectID; once it is set,
     * later calls return at once and reuse folder.
     */
    private static String jobId;

    @Test
    void configIsTheCloudConfigWithItsLanguageMapping() throws Exception {
        JsonObject config = json("config", "path", CONFIG).getAsJsonObject();
        assertEquals(CONFIG, config.get("path").getAsString());
        assertEquals("dx-example", config.get("projectId").getAsString());
        // The mappings object maps an AEM language code to a platform locale, here "fr" to
        // "fr-FR".
        assertEquals("fr-FR", config.getAsJsonObject("mappings").get("fr").getAsString());
    }

    @Test
    void contentChecksThePageItsRelatedAssetsAndChildren() throws Exception {
        JsonObject checks = json("content", "path", SITE + "/en/products").getAsJsonObject();
        // The keys are every checked path: the page, its child, the related page /en/about and the
        // logo asset.
        assertEquals(Set.of(SITE + "/en/products", SITE + "/en/products/connector", SITE + "/en/about", LOGO), checks.keySet());
        assertEquals("Success", checks.get(SITE + "/en/products").getAsString());
        // The missing targets are joined with a bare comma, and French comes before German.
        assertEquals("Following target pages are missed: " + SITE + "/fr/products," + SITE + "/de/products",
            checks.get(SITE + "/en/products/connector").getAsString());
    }

    @Test
    void pageCqLanguageListsTheExistingLanguageCopies() throws Exception {
        JsonArray copies = json("page-cq-language", "path", SITE + "/en").getAsJsonArray();
        // Each copy is folded into one "path language cqLanguage" string, for example SITE + "/fr
        // fr fr", so the set comparison checks all three fields and ignores order.
        assertEquals(Set.of(SITE + "/fr fr fr", SITE + "/de de de"), strings(copies, c -> c.get("path").getAsString() + " "
            + c.get("language").getAsString() + " " + c.get("cqLanguage").getAsString()));
    }

    @Test
    void getAssetDescribesTheAsset() throws Exception {
        JsonObject asset = json("get-asset", "path", LOGO).getAsJsonObject();
        assertEquals(LOGO, asset.get("path").getAsString());
        assertEquals("logo.svg", asset.get("name").getAsString());
        assertEquals("image/svg+xml", asset.get("mimeType").getAsString());
        // The SVG logo is reported as not an image even though its MIME type is image/svg+xml.
        assertEquals(false, asset.get("isImage").getAsBoolean());
    }

    @Test
    void launchMasterPageMapsTheLaunchOntoTheSourceLanguage() throws Exception {
        // With launchPath LAUNCH and sourceLanguage "en", the French page /fr/about splits into
        // the language root SITE + "/fr" and the relative path "/about", which joined onto SITE +
        // "/en" gives the master page.
        JsonObject info = json("launch-master-page", "launchPath", LAUNCH, "sourceLanguage", "en").getAsJsonObject();
        assertEquals(SITE + "/fr/about", info.get("launchSrcRootPath").getAsString());
        assertEquals(SITE + "/fr", info.get("launchLangRootPath").getAsString());
        assertEquals("/about", info.get("pagePath").getAsString());
        assertEquals(SITE + "/en/about", info.get("masterPagePath").getAsString());
        assertEquals(LAUNCH + SITE + "/fr", info.get("launchRootPath").getAsString());
        assertTrue(info.get("masterPageExists").getAsBoolean());
    }

    @Test
    void workflowsAreThoseAllowedForTheProjectsAccount() throws Exception {
        JsonArray workflows = json("workflows", "projectUid", "dx-example").getAsJsonArray();
        // Only the workflow uids are compared, and as a set.
        assertEquals(Set.of("wf-translation"), strings(workflows, w -> w.get("workflowUid").getAsString()));
    }

    @Test
    void metadataRecordsAreTheRecordAndItsSiblingsNewestFirst() throws Exception {
        MetadataStore store = TestHost.host().getService(MetadataStore.class);
        ResourceResolver rr = TestHost.host().resourceResolver();
        MetadataRecord older = MetadataRecord.builder().sourceContentPath(SITE + "/en/about").targetContentPath(SITE + "/fr/about")
            .sourceLanguage("en").targetLanguage("fr").fileType("PAGE").fileUri("debug-about-1.xml")
            .fileUploadedAt(Instant.parse("2026-12-01T10:00:00Z")).build();
        // The older record is uploaded on 12-01, and the second record copies it through toBuilder
        // with a new fileUri and a 12-02 upload time.
        store.create(rr, older);
        store.create(rr, older.toBuilder().fileUri("debug-about-2.xml").fileUploadedAt(Instant.parse("2026-12-02T10:00:00Z")).build());
        // The query names only the first fileUri, yet the answer holds both records, the 12-02
        // record ahead of the 12-01 one.
        JsonArray records = json("metadata-records", "fileUri", "debug-about-1.xml").getAsJsonArray();
        assertEquals(List.of("debug-about-2.xml", "debug-about-1.xml"), StreamSupport.stream(records.spliterator(), false)
            .map(r -> r.getAsJsonObject().get("fileUri").getAsString()).collect(Collectors.toList()));
        assertEquals("2026-12-02T10:00:00Z", records.get(0).getAsJsonObject().get("fileUploadedAt").getAsString());
        // Neither builder sets translationStatus, yet the stored record reports NEW.
        assertEquals("NEW", records.get(0).getAsJsonObject().get("translationStatus").getAsString());
    }

    @Test
    void propertyMappingRuleCheckGivesTheRuleOfTheProperty() throws Exception {
        // The path points at a component resource under jcr:content, and the rule is chosen for
        // the text property holding HTML.
        JsonObject rule = json("property-mapping/rule/check", "path", SITE + "/en/jcr:content/root/text", "propertyName", "text",
            "propertyValue", "<p>Hello</p>").getAsJsonObject();
        assertEquals("text", rule.get("propertyName").getAsString());
        assertEquals("html", rule.get("dalverixParser").getAsString());
    }

    @Test
    void relatedAssetsAreTheReferencedAssetsAndPages() throws Exception {
        // A null mapper makes strings read each element as a plain string.
        assertEquals(Set.of(LOGO, SITE + "/en/about"), strings(json("related-assets", "path", SITE + "/en/products").getAsJsonArray(),
            null));
    }

    @Test
    void resolveConfigIsTheTranslationIntegrationConfigOfTheResource() throws Exception {
        // This servlet answers with the config path as plain text rather than JSON, so the body is
        // compared directly instead of going through json.
        HttpResponse<String> response = TestHost.get(DEBUG + "resolveConfig", "path", SITE + "/en/about");
        assertEquals(200, response.statusCode());
        assertEquals("/conf/dalverix-example/settings/cloudconfigs/translation/translationcfg/default", response.body());
    }

    @Test
    void translationProjectByJobIdIsTheProjectOfTheJob() throws Exception {
        // Whichever of the two job tests runs first makes the job, and the other reuses it.
        translationJob();
        JsonObject project = json("translation-project-by-job-id", "jobId", jobId).getAsJsonObject();
        // The project is a child of the shared folder, and the project JSON becomes the failure
        // message.
        assertTrue(project.get("path").getAsString().startsWith(folder + "/"), project.toString());
        assertEquals("Debug", project.get("title").getAsString());
        assertEquals("dx-example", project.get("projectUid").getAsString());
        JsonObject job = project.getAsJsonArray("translationJobs").get(0).getAsJsonObject();
        assertEquals(jobId, job.get("jobId").getAsString());
        assertEquals("fr", job.get("targetLanguage").getAsString());
        // The translation object's sourcePath is the French copy that the workflow wrote.
        assertEquals(SITE + "/fr/about", job.getAsJsonArray("translationObjects").get(0).getAsJsonObject().get("sourcePath").getAsString());
    }

    @Test
    void workflowStatusListsTheWorkflowsOfTheProjectFolder() throws Exception {
        translationJob();
        // Only the first workflow in the list is inspected.
        JsonObject wf = json("workflow-status", "projectPath", folder).getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(wf.get("modelId").getAsString().endsWith("/create_language_copy"), wf.toString());
        assertTrue(wf.get("path").getAsString().startsWith("/var/workflow/instances/"), wf.toString());
    }

    @Test
    void autoRepublishTriggerStartsARun() throws Exception {
        HttpResponse<String> response = TestHost.get(DEBUG + "auto-republish-trigger");
        // 202 means the run is started but not awaited.
        assertEquals(202, response.statusCode());
        assertEquals("{\"status\":\"triggered\"}", response.body());
    }

    @Test
    void missingParametersAndUnknownPathsAnswerAsTheCodeSays() throws Exception {
        // the base servlets' mandatory parameters throw: the request fails
        for (String path : new String[] {"config", "content", "get-asset", "related-assets", "translation-project-by-job-id", "workflow-status",
            "workflows"}) {
            // Without their mandatory parameter these servlets throw, so the host answers 500 with
            // the exception in the body.
            HttpResponse<String> response = TestHost.get(DEBUG + path);
            assertEquals(500, response.statusCode(), path);
            assertTrue(response.body().contains("IllegalArgumentException: Mandatory"), path + ": " + response.body());
        }
        // These servlets check their own parameters and answer 400, all but resolveConfig, which
        // fails with 500 and quotes the null path.
        assertError(400, "Mandatory \"path\" parameter is missing", "page-cq-language");
        assertError(400, "Mandatory sourceLanguage parameter is missing", "launch-master-page", "launchPath", LAUNCH);
        assertError(400, "Mandatory fileUri parameter is missing", "metadata-records");
        assertError(500, "Cloud config path for resource \"null\" not found", "resolveConfig");
        // unknown values
        assertError(404, "Couldn't load config for path=\"/conf/nothing\"", "config", "path", "/conf/nothing");
        assertError(404, "Couldn't find resource \"" + SITE + "/nothing\"", "content", "path", SITE + "/nothing");
        assertError(400, "Couldn't find cloud translation configuration for path=\"/content/nothing\"", "related-assets", "path", "/content/nothing");
        assertError(400, "Couldn't find translation job by aemJobId=\"nothing\"", "translation-project-by-job-id", "jobId", "nothing");
        assertError(400, "Couldn't get project configuration for projectUid=\"nothing\"", "workflows", "projectUid", "nothing");
        assertError(500, "Resource for path \"/content/nothing\" can not be found", "resolveConfig", "path", "/content/nothing");
        // An unknown fileUri, project path or page gives an empty array rather than an error.
        assertEquals("[]", TestHost.get(DEBUG + "metadata-records", "fileUri", "nothing").body());
        assertEquals("[]", TestHost.get(DEBUG + "workflow-status", "projectPath", "/content/projects/nothing").body());
        assertEquals("[]", TestHost.get(DEBUG + "page-cq-language", "path", "/content/nothing").body());
        // No servlet is registered under this name.
        assertEquals(404, TestHost.get(DEBUG + "nothing").statusCode());
    }

    // ---------------------------------------------------------------------------------------------------------------

    /**
     * A French translation job of /en/about: the project folder by the translation project manager, then the stock
     * create-language-copy workflow through WcmWorkflows, whose translation project submits the job to the connector's
     * translation service; the job id is the one the service gave the job pod.
     */
    private static synchronized void translationJob() throws Exception {
        // A jobId that is already set means the job exists, and the synchronized modifier keeps
        // two callers from making two jobs.
        if (jobId != null) {
            return;
        }
        ResourceResolver rr = TestHost.host().resourceResolver();
        // The folder is made first, and the workflow then creates the project inside it.
        folder = TestHost.host().getService(TranslationProjectManager.class).createProjectFolder(rr, TranslationProjectCreateOptions.builder()
            .title("Debug").projectUid("dx-example").configSourceLocaleCode("en").build());
        WcmWorkflows.Parameters parameters = new WcmWorkflows.Parameters();
        parameters.setTitle("Debug");
        parameters.setFolderPath(folder);
        parameters.setLanguageCopies(List.of(new LanguageCopy(SITE + "/fr/about", Language.forCode("fr"), true)));
        // Starting the workflow returns before the job exists, so the loop below polls the
        // repository for it.
        TestHost.host().getService(WcmWorkflows.class).createLanguageCopy(rr.adaptTo(WorkflowSession.class), SITE + "/en/about", parameters);
        // Polling gives up after 60 seconds, checking every 300 ms.
        long end = System.currentTimeMillis() + 60_000;
        while (jobId == null) {
            assertTrue(System.currentTimeMillis() < end, "no translation job in " + folder);
            Thread.sleep(300);
            // Refreshing lets this resolver see content that the workflow committed through other
            // sessions.
            rr.refresh();
            // The project is taken to be the folder's first child, and is null while the folder is
            // still empty.
            Resource project = rr.getResource(folder).listChildren().hasNext() ? rr.getResource(folder).listChildren().next() : null;
            // The French job pod is the dashboard gadget named translationjob_fr.
            Resource pod = project == null ? null : project.getChild("jcr:content/dashboard/gadgets/translationjob_fr");
            // The loop ends once the pod carries translationObjectID, which then serves as the job
            // id.
            jobId = pod == null ? null : pod.getValueMap().get("translationObjectID", String.class);
        }
    }

    private static JsonElement json(String servlet, String... params) throws Exception {
        HttpResponse<String> response = TestHost.get(DEBUG + servlet, params);
        // The servlet name and body go into the failure message, so a wrong status shows what the
        // servlet answered.
        assertEquals(200, response.statusCode(), servlet + ": " + response.body());
        return JsonParser.parseString(response.body());
    }

    private static void assertError(int status, String message, String servlet, String... params) throws Exception {
        HttpResponse<String> response = TestHost.get(DEBUG + servlet, params);
        assertEquals(status, response.statusCode(), servlet + ": " + response.body());
        // An error JSON body yields its first detail string, and any other body is searched as it
        // stands.
        String body = response.body().startsWith("{\"error\"") // ServletUtils.addErrorDetails
            ? JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("error").getAsJsonArray("details").get(0).getAsString()
            : response.body();
        assertTrue(body.contains(message), servlet + ": " + body);
    }

    /**
     * Equal strings collapse into one entry, so duplicates in the array cannot be detected.
     */
    private static Set<String> strings(JsonArray array, java.util.function.Function<JsonObject, String> of) {
        return StreamSupport.stream(array.spliterator(), false)
            .map(e -> of == null ? e.getAsString() : of.apply(e.getAsJsonObject())).collect(Collectors.toSet());
    }
}
