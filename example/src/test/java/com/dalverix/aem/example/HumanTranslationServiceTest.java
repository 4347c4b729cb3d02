/*
 * Drives the human translation service end to end through the example host, in the way the host's
 * translation framework calls it. Some tests call the service methods directly. Others start the
 * host's stock translation workflows, which create a project and upload its objects. Results are
 * checked on the platform side through the files and jobs APIs with the example credentials, and
 * in the repository through the host's resource resolver. All tests share the one host from
 * TestHost and the one platform project. Workflows, event delivery, callbacks and the host's job
 * poller run asynchronously, so checks on them poll through waitFor.
 */
package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.translation.api.TranslationConstants.TranslationMethod;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationMetadata;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationServiceFactory;
import com.adobe.granite.translation.api.TranslationState;
import com.adobe.granite.translation.core.TranslationCloudConfigUtil;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Workflow;
import com.dalverix.aem.connector.core.FileUriResolver;
import com.dalverix.aem.connector.core.TranslationStartedEvent;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.host.StandIn;
import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.files.v2.FilesApiFactory;
import com.dalverix.api.files.v2.pto.FileItemPTO;
import com.dalverix.api.files.v2.pto.RetrievalType;
import com.dalverix.api.v2.client.ClientFactory;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.JobFacadeApiFactory;
import com.dalverix.jobs.facade.sdk.pto.JobPTO;
import com.dalverix.jobs.facade.sdk.pto.JobStatus;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** The human translation service (translationFactory=dalverix) as the host's translation framework calls it. */
class HumanTranslationServiceTest {

    /**
     * PROJECT is the platform project id the info endpoint reports for the example site, and every
     * platform listing or lookup here is scoped to it. EN and FR are the source and French copy
     * roots that object paths are built from.
     */
    private static final String PROJECT = "dx-example";
    private static final String EN = "/content/dalverix-example/en";
    private static final String FR = "/content/dalverix-example/fr";

    /** The service the framework builds: the registered factory, with the cloud config the host finds for the page. */
    private static TranslationService service() throws Exception {
        ExampleHost host = TestHost.host();
        // Index 0 takes the first factory registered under that filter; if none is registered, the
        // call fails with an index error rather than a clear message.
        TranslationServiceFactory factory = host.getServices(TranslationServiceFactory.class, "(translationFactory=dalverix)")[0];
        // The cloud config is resolved for the English root page, so every service built here uses
        // that one config, whichever page a test then works on.
        String config = host.getService(TranslationCloudConfigUtil.class)
            .getCloudConfigPathAppliedOnResource(resolver().getResource(EN), factory.getServiceCloudConfigClass());
        return factory.createTranslationService(TranslationMethod.HUMAN_TRANSLATION, config);
    }

    @Test
    void createTranslationJobWritesItsMetadataAndPublishesTheStartedEvent() throws Exception {
        AtomicInteger events = new AtomicInteger();
        // The handler is registered before the job is created, so an event published while the job
        // is being created is still counted.
        TestHost.host().registerService(EventHandler.class, e -> events.incrementAndGet(), EventConstants.EVENT_TOPIC, TranslationStartedEvent.TOPIC);
        String jobId = service().createTranslationJob("Human job_fr", null, "en", "fr", null, state(TranslationStatus.DRAFT), null);
        // The job's metadata must land as a node under the metadata folder whose
        // aemTranslationJobId equals the returned id; the id is pasted into the JCR-SQL2 query as
        // a literal.
        assertTrue(resolver().findResources("SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE('/content/projects/dalverix-metadata')"
            + " AND s.[aemTranslationJobId] = '" + jobId + "'", "JCR-SQL2").hasNext());
        // The started event is delivered asynchronously, so the counter is polled instead of being
        // read once.
        waitFor(() -> events.get() > 0);
        // "xx" is not a supported target, so creating the job must fail with
        // NOT_SUPPORTED_LANG_DIRECTION.
        TranslationException e = assertThrows(TranslationException.class,
            () -> service().createTranslationJob("Human job_xx", null, "en", "xx", null, state(TranslationStatus.DRAFT), null));
        assertEquals(TranslationException.ErrorCode.NOT_SUPPORTED_LANG_DIRECTION, e.getErrorCode());
    }

    @Test
    void uploadTranslationObjectSendsPagesAsMappedXmlAssetsAsTheirBinaryAndSkipsUnsupportedFormats() throws Exception {
        // create_language_copy with languageList fr makes the French copy of the page and a
        // project with a French pod, whose object0 holds the uploaded file's id.
        String pod = project("create_language_copy", EN + "/about", "Human upload", Map.of("languageList", "fr"));
        String uri = objectId(pod, 0);
        // Object ids are platform file URIs of the form jobId + ":" + target path. For example, a
        // job id "abc" gives "abc:/content/dalverix-example/fr/about".
        assertEquals(jobId(pod) + ":" + FR + "/about", uri);
        // The file URI resolver must map the URI back to the French target path.
        assertEquals(FR + "/about", TestHost.host().getService(FileUriResolver.class).getPathByFileUri(uri, false));
        // The PSEUDO download returns the page as uploaded. It must be the mapped XML, in which
        // properties appear as property-html and property-text elements.
        String xml = new String(files().downloadTranslatedFile(PROJECT, uri, "fr-FR", RetrievalType.PSEUDO).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<property-html") && xml.contains("<property-text"), xml);

        String dam = "/content/dam/dalverix-example/en/";
        Map<String, String> toFrench = Map.of("destinationLanguage", "fr", "language", "en");
        // A .txt asset is uploaded as its own binary, and the platform records its file type as
        // plain_text.
        assertEquals("plain_text", platformFile(objectId(project("prepare_translation_project", dam + "brochure.txt", "Human text", toFrench), 0)).getFileType());
        String svg = project("prepare_translation_project", dam + "logo.svg", "Human svg", toFrench);
        // The pod still has an object0 node (otherwise objectId would fail on a null resource),
        // but that node carries no translationObjectID because nothing was uploaded for the svg.
        assertNull(objectId(svg, 0), "the svg asset is skipped");
    }

    @Test
    void statusesTranslatedObjectAndCallbackFollowThePlatformUntilTheFrenchCopyIsTranslated() throws Exception {
        String pod = project("create_language_copy", EN + "/products", "Human done", Map.of("languageList", "fr"));
        String jobId = jobId(pod);
        String uri = objectId(pod, 0);
        assertEquals(jobId + ":" + FR + "/products", uri);
        TranslationService service = service();
        // While the platform job awaits authorization, the object and the job both report
        // COMMITTED_FOR_TRANSLATION.
        assertEquals(TranslationStatus.COMMITTED_FOR_TRANSLATION, service.getTranslationObjectStatus(jobId, object(uri, FR + "/products", TranslationStatus.COMMITTED_FOR_TRANSLATION)));
        assertEquals(TranslationStatus.COMMITTED_FOR_TRANSLATION, service.getTranslationJobStatus(jobId));
        // When the object passed in carries CANCEL as its recorded status, the answer is CANCEL
        // even though the platform job is still live.
        assertEquals(TranslationStatus.CANCEL, service.getTranslationObjectStatus(jobId, object(uri, FR + "/products", TranslationStatus.CANCEL)));

        // Authorizing the platform job that holds the file lets the platform translate it; after
        // that, the object and the job both read TRANSLATED.
        jobs().authorizeJob(PROJECT, platformJob(uri).getTranslationJobUid()); // the platform translates
        assertEquals(TranslationStatus.TRANSLATED, service.getTranslationObjectStatus(jobId, object(uri, FR + "/products", TranslationStatus.COMMITTED_FOR_TRANSLATION)));
        assertEquals(TranslationStatus.TRANSLATED, service.getTranslationJobStatus(jobId));
        // The translated object comes back as plain property elements, not the property-html form
        // used for upload. Its text carries the "[fr-FR] " prefix, as in "[fr-FR] Products".
        String xml = new String(service.getTranslatedObject(jobId, object(uri, FR + "/products", TranslationStatus.TRANSLATED)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<property ") && !xml.contains("property-html") && xml.contains("[fr-FR] Products"), xml);

        // A correctly signed callback for the file and locale must answer 200 and import the
        // translation into the French page.
        HttpResponse<String> callback = callback(uri, "fr-FR", true);
        assertEquals(200, callback.statusCode(), callback.body());
        // The refresh is needed because the callback wrote through another session; without it the
        // resolver could still see the old title and status.
        resolver().refresh();
        assertEquals("[fr-FR] Products", resolver().getResource(FR + "/products/jcr:content/root/title").getValueMap().get("jcr:title", String.class));
        // After the import, the project's object node is marked READY_FOR_REVIEW.
        assertEquals("READY_FOR_REVIEW", resolver().getResource(pod + "/object0").getValueMap().get("translationStatus", String.class));
    }

    @Test
    void aPseudoProjectIsTranslatedAtOnceWithThePseudoTranslation() throws Exception {
        String pod = project("prepare_translation_project", EN + "/about", "Human pseudo", Map.of("destinationLanguage", "de", "language", "en"));
        // Three parents up from the pod (gadgets, dashboard, jcr:content) is the project's
        // jcr:content node, and pseudo=true is set there.
        resolver().getResource(pod).getParent().getParent().getParent().adaptTo(ModifiableValueMap.class).put("pseudo", true);
        resolver().commit();
        // Here the object's path is the English source page, unlike the other tests, which pass
        // the target copy.
        TranslationObject object = object(objectId(pod, 0), EN + "/about", TranslationStatus.COMMITTED_FOR_TRANSLATION);
        // With pseudo set, the very first status call already answers TRANSLATED, with no platform
        // authorization step.
        assertEquals(TranslationStatus.TRANSLATED, service().getTranslationObjectStatus(jobId(pod), object));
        // The German copy only gets its text once the host's own poller fetches the translation,
        // so the node status is polled until READY_FOR_REVIEW.
        waitFor(() -> { // the host's translation job poller fetches it
            resolver().refresh();
            return "READY_FOR_REVIEW".equals(resolver().getResource(pod + "/object0").getValueMap().get("translationStatus", String.class));
        });
        // The German title must start with the "[de-DE] " prefix of the pseudo translation.
        assertTrue(resolver().getResource("/content/dalverix-example/de/about/jcr:content").getValueMap().get("jcr:title", "").startsWith("[de-DE] "));
    }

    @Test
    void cancellingAnObjectOrAJobDeletesTheirFilesOnThePlatform() throws Exception {
        String pod = project("create_language_copy", EN, "Human cancel", Map.of("languageList", "de"));
        String jobId = jobId(pod);
        String uri = objectId(pod, 0);
        TranslationService service = service();
        // Cancelling one object returns CANCEL and deletes that file from the platform's file
        // list.
        assertEquals(TranslationStatus.CANCEL, service.updateTranslationObjectState(jobId, object(uri, "/content/dalverix-example/de", TranslationStatus.COMMITTED_FOR_TRANSLATION), state(TranslationStatus.CANCEL)));
        assertFalse(fileUris().contains(uri));
        // Writing CANCEL onto object0 repeats what the framework records after the cancel, so the
        // project state matches a real run.
        status(pod + "/object0", TranslationStatus.CANCEL); // as the framework records it

        String other = project("prepare_translation_project", EN + "/about", "Human cancel job", Map.of("destinationLanguage", "de", "language", "en"));
        assertTrue(fileUris().contains(objectId(other, 0)));
        // Cancelling the whole job deletes the files of its objects; the second project's single
        // file is checked before and after.
        assertEquals(TranslationStatus.CANCEL, service.updateTranslationJobState(jobId(other), state(TranslationStatus.CANCEL)));
        assertFalse(fileUris().contains(objectId(other, 0)));
        status(other, TranslationStatus.CANCEL);
        // Once the job is cancelled, asking for SCOPE_REQUESTED is refused with
        // SERVICE_NOT_IMPLEMENTED.
        TranslationException e = assertThrows(TranslationException.class, () -> service.updateTranslationJobState(jobId(other), state(TranslationStatus.SCOPE_REQUESTED)));
        assertEquals(TranslationException.ErrorCode.SERVICE_NOT_IMPLEMENTED, e.getErrorCode());
    }

    @Test
    void languagesComeFromTheLanguageMappingAndTheProjectLocales() throws Exception {
        TranslationService service = service();
        // The language mapping turns the short code fr into the platform locale fr-FR. The
        // directions show that en to de is supported and en to es is not.
        assertEquals("fr-FR", service.supportedLanguages().get("fr"));
        assertTrue(service.isDirectionSupported("en", "de"));
        assertFalse(service.isDirectionSupported("en", "es"));
    }

    @Test
    void callbackWithoutAParameterOrWithABadSignatureIsRefused() throws Exception {
        // The request has no locale and no signature header, so it gets 400.
        assertEquals(400, TestHost.get("/services/dalverix/sync-translation", "fileUri", "abc:/content/x").statusCode());
        // A signature made with the wrong key gets 400.
        assertEquals(400, callback("abc:/content/x", "fr-FR", false).statusCode());
        // A correct signature still gets 400 when the file URI names no known upload, so 400
        // covers unknown files as well as bad requests.
        assertEquals(400, callback("abc:/content/x", "fr-FR", true).statusCode(), "an unknown file");
    }

    @Test
    void withMoveStringsOnAnUploadedFileTakesItsStringsFromTheJobHoldingThem() throws Exception {
        String page = EN + "/products/connector";
        Map<String, String> meta = Map.of("destinationLanguage", "fr", "language", "en");
        // The first upload of the page creates a platform job that holds its file URI.
        String first = objectId(project("prepare_translation_project", page, "Human move 1", meta), 0);
        String firstJob = platformJob(first).getTranslationJobUid();
        DalverixFacade facade = TestHost.host().getService(DalverixFacade.class);
        // Reactivating the shared facade with move.strings=true changes its configuration for the
        // whole host. The finally block puts false back so that later tests see the facade as
        // before.
        MockOsgi.activate(facade, TestHost.host().bundleContext(), "move.strings", true);
        try {
            String second = objectId(project("prepare_translation_project", page, "Human move 2", meta), 0);
            String secondJob = platformJob(second).getTranslationJobUid();
            // With move.strings on, a second upload of the same page makes the new job take over
            // the first file's URI. That happens asynchronously, so it is polled.
            waitFor(() -> jobs().getJob(PROJECT, secondJob).getSourceFileUris().contains(first));
            // After the move, the first job must no longer list the first file.
            assertFalse(jobs().getJob(PROJECT, firstJob).getSourceFileUris().contains(first));
        } finally {
            MockOsgi.activate(facade, TestHost.host().bundleContext(), "move.strings", false);
        }
    }

    /** Runs the host's stock translation workflow on the payload; returns the translation job pod of its project. */
    private static String project(String workflow, String payload, String title, Map<String, String> meta) throws Exception {
        // The workflow metadata combines the caller's language keys with a fixed project folder
        // and the title that is later used to find the project.
        Map<String, Object> data = new HashMap<>(meta);
        data.put("projectFolderPath", "/content/projects/human");
        data.put("projectTitle", title);
        WorkflowSession session = resolver().adaptTo(WorkflowSession.class);
        // The model path is the stock wcm-translation folder plus the workflow name, and the
        // payload is the page or asset path.
        Workflow run = session.startWorkflow(session.getModel("/var/workflow/models/wcm-translation/" + workflow),
            session.newWorkflowData("JCR_PATH", payload), data);
        // Polling continues until the workflow instance is no longer active, meaning the project
        // and its pod have been written.
        waitFor(() -> !session.getWorkflow(run.getId()).isActive());
        resolver().refresh();
        // The first project whose title matches is returned, so each test needs a unique title, or
        // it may pick up another test's project.
        for (Resource project : resolver().getResource("/content/projects/human").getChildren()) {
            if (title.equals(project.getValueMap().get("jcr:title", String.class))) {
                // Only the first pod under dashboard/gadgets is returned, which fits projects made
                // for one target language. An empty gadgets node makes next() throw.
                return project.getChild("jcr:content/dashboard/gadgets").getChildren().iterator().next().getPath();
            }
        }
        throw new AssertionError("no project " + title);
    }

    private static void status(String node, TranslationStatus status) throws Exception {
        // The status is stored under its enum name, as in "CANCEL", and committed so that later
        // service calls read it.
        resolver().getResource(node).adaptTo(ModifiableValueMap.class).put("translationStatus", status.name());
        resolver().commit();
    }

    private static String jobId(String pod) throws Exception {
        // The pod's translationObjectID is the translation job id the service issued.
        return resolver().getResource(pod).getValueMap().get("translationObjectID", String.class);
    }

    private static String objectId(String pod, int n) throws Exception {
        // Object ids live on the pod's children object0, object1 and so on. The result is null
        // when the child exists but holds no id.
        return resolver().getResource(pod + "/object" + n).getValueMap().get("translationObjectID", String.class);
    }

    /** A GET of the callback as the platform sends it, signed with the shared secret (or with a wrong signature). */
    private static HttpResponse<String> callback(String fileUri, String locale, boolean goodSignature) throws Exception {
        String url = "http://127.0.0.1:" + TestHost.host().port() + "/services/dalverix/sync-translation?fileUri="
            + URLEncoder.encode(fileUri, StandardCharsets.UTF_8) + "&locale=" + URLEncoder.encode(locale, StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((goodSignature ? "example-callback-secret" : "wrong").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(url.getBytes(StandardCharsets.UTF_8)));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("X-Dalverix-Signature", signature).GET().build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static FilesApi files() {
        // A fresh client is built on each call, with the example account credentials.
        return new FilesApiFactory(new ClientFactory()).buildApi("example-user", "example-secret");
    }

    private static JobFacadeApi jobs() {
        return new JobFacadeApiFactory().buildApi("example-user", "example-secret");
    }

    private static List<String> fileUris() {
        // Lists every file URI in the platform project at the moment of the call, so presence and
        // absence checks reflect deletes straight away.
        return files().getFilesList(PROJECT).getItems().stream().map(FileItemPTO::getFileUri).collect(Collectors.toList());
    }

    private static FileItemPTO platformFile(String uri) {
        // Throws NoSuchElementException when the project holds no file with that URI.
        return files().getFilesList(PROJECT).getItems().stream().filter(f -> f.getFileUri().equals(uri)).findFirst().orElseThrow();
    }

    /** The live platform job holding the file. */
    private static JobPTO platformJob(String uri) {
        // Only jobs awaiting authorization, in progress or completed are searched, and the first
        // one that lists the URI wins.
        return jobs().listJobsByState(PROJECT, List.of(JobStatus.AWAITING_AUTHORIZATION, JobStatus.IN_PROGRESS, JobStatus.COMPLETED)).stream()
            .filter(j -> j.getSourceFileUris().contains(uri)).findFirst().orElseThrow();
    }

    private static ResourceResolver resolver() throws Exception {
        return TestHost.host().resourceResolver();
    }

    /** A translation object as the framework passes it: id, path, and the status it has in the project. */
    private static TranslationObject object(String id, String path, TranslationStatus status) {
        return StandIn.of(TranslationObject.class, new Object() {
            public String getId() {
                return id;
            }

            public String getTitle() {
                return path;
            }

            public String getTranslationObjectSourcePath() {
                return path;
            }

            public String getMimeType() {
                return "text/xml";
            }

            public TranslationMetadata getTranslationJobMetadata() {
                return StandIn.of(TranslationMetadata.class, new Object() {
                    public TranslationState getTranslationState() {
                        return state(status);
                    }
                });
            }
        });
    }

    /**
     * The resulting state reports only the given status.
     */
    private static TranslationState state(TranslationStatus status) {
        return StandIn.of(TranslationState.class, new Object() {
            public TranslationStatus getStatus() {
                return status;
            }
        });
    }

    /**
     * A small interface is used instead of a standard supplier so that checks can throw checked
     * exceptions from resolver and platform calls.
     */
    private interface Check {
        boolean done() throws Exception;
    }

    /**
     * The check runs up to 300 times, 100 ms apart, so about 30 seconds in all. The final
     * assertion runs the check once more, so a condition that turns true during the last sleep
     * still passes.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 300 && !check.done(); i++) {
            Thread.sleep(100);
        }
        assertTrue(check.done(), "timed out");
    }
}
