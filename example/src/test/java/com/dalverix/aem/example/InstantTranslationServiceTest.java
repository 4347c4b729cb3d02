/*
 * Exercises the instant (machine) translation service that the dalverix-instant factory builds for
 * the example cloud config. It covers plain string and array translation, then a job lifecycle:
 * creating the job, uploading one page object, polling its status, fetching the translation, and
 * cancelling. It also checks the job-level answers and the error cases. project() writes a
 * translation project in the repository, shaped as the host's framework makes one, holding the job
 * id on a French pod. page() builds the translation object from the English page's current title
 * as translationObjectFile XML.
 */
package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.translation.api.TranslationConstants.ContentType;
import com.adobe.granite.translation.api.TranslationConstants.TranslationMethod;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationMetadata;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationResult;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationServiceFactory;
import com.adobe.granite.translation.api.TranslationState;
import com.dalverix.aem.host.StandIn;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.Test;

/** The instant (machine) translation service the dalverix-instant factory makes for the example cloud config. */
class InstantTranslationServiceTest {

    /**
     * The cloud config path is passed straight to the factory instead of being resolved from a
     * page, so every service here uses the example config.
     */
    private static final String CONFIG = "/conf/dalverix-example/settings/cloudconfigs/translation/dalverix-translation/dalverix-example";
    private static final String PAGE = "/content/dalverix-example/en";
    private static final String TITLE = PAGE + "/jcr:content/root/title";

    private static TranslationService service() throws Exception {
        TranslationServiceFactory factory = TestHost.host().getServices(TranslationServiceFactory.class, "(translationFactory=dalverix-instant)")[0];
        return factory.createTranslationService(TranslationMethod.MACHINE_TRANSLATION, CONFIG);
    }

    /**
     * Translates each string from en to fr as PLAIN text in the general category and keeps only
     * the translated text, in input order.
     */
    private static String[] translate(String... strings) throws Exception {
        return Arrays.stream(service().translateArray(strings, "en", "fr", ContentType.PLAIN, "general"))
            .map(TranslationResult::getTranslation).toArray(String[]::new);
    }

    @Test
    void translateString() throws Exception {
        TranslationResult result = service().translateString("Hello", "en", "fr", ContentType.PLAIN, "general");
        // The expected output is the source text with a "[fr-FR] " prefix, so "Hello" becomes
        // "[fr-FR] Hello".
        assertEquals("[fr-FR] Hello", result.getTranslation());
        assertEquals("Hello", result.getSourceString());
    }

    @Test
    void translateArray() throws Exception {
        assertArrayEquals(new String[] {"[fr-FR] Good morning", "[fr-FR] Good night"}, translate("Good morning", "Good night"));
    }

    @Test
    void uploadedPageIsTranslatedByMachine() throws Exception {
        TranslationService service = service();
        String jobId = service.createTranslationJob("instant", null, "en", "fr", null, null, null);
        // The project node must exist before the upload, because the upload writes projectUid and
        // accountUid onto its jcr:content, as checked below.
        Resource project = project(jobId);
        String id = service.uploadTranslationObject(jobId, page(null));
        // The refresh makes the properties written during the upload visible to this resolver.
        project.getResourceResolver().refresh();
        ValueMap props = project.getResourceResolver().getResource(project.getPath() + "/jcr:content").getValueMap();
        assertEquals("dx-example", props.get("projectUid", String.class));
        assertEquals("acc-example", props.get("accountUid", String.class));
        // The returned id is the page path followed by two colon-separated word tokens.
        assertTrue(id.matches(PAGE + ":\\w+:\\w+"), id);
        // The object is rebuilt with the returned id, so the status and fetch calls name the
        // uploaded object.
        TranslationObject uploaded = page(id);
        // Successive status calls on the same object move one step each time:
        // COMMITTED_FOR_TRANSLATION, then TRANSLATION_IN_PROGRESS, then TRANSLATED. The three
        // assertions therefore depend on their order.
        assertEquals(TranslationStatus.COMMITTED_FOR_TRANSLATION, service.getTranslationObjectStatus(jobId, uploaded));
        assertEquals(TranslationStatus.TRANSLATION_IN_PROGRESS, service.getTranslationObjectStatus(jobId, uploaded));
        assertEquals(TranslationStatus.TRANSLATED, service.getTranslationObjectStatus(jobId, uploaded));
        String xml = new String(service.getTranslatedObject(jobId, uploaded).readAllBytes(), StandardCharsets.UTF_8);
        // The translated XML keeps the property element and carries the prefixed title text.
        assertTrue(xml.contains(">[fr-FR] Welcome</property>"), xml);
    }

    @Test
    void cancelledPageIsNotTranslated() throws Exception {
        TranslationService service = service();
        String jobId = service.createTranslationJob("instant", null, "en", "fr", null, null, null);
        project(jobId);
        TranslationObject uploaded = page(service.uploadTranslationObject(jobId, page(null)));
        // Cancelling the uploaded object returns CANCEL, after which fetching its translation must
        // throw.
        assertEquals(TranslationStatus.CANCEL, service.updateTranslationObjectState(jobId, uploaded, state(TranslationStatus.CANCEL)));
        assertThrows(TranslationException.class, () -> service.getTranslatedObject(jobId, uploaded));
    }

    @Test
    void jobsScopeAndLanguagesAnswerAsTheCodeSays() throws Exception {
        TranslationService service = service();
        String jobId = service.createTranslationJob("instant", null, "en", "fr", null, null, null);
        // A created job id is 12 characters long.
        assertEquals(12, jobId.length());
        // At job level, the answers are fixed: status TRANSLATED straight away, CANCEL when
        // cancelled, and a final scope of zero words.
        assertEquals(TranslationStatus.TRANSLATED, service.getTranslationJobStatus(jobId));
        assertEquals(TranslationStatus.CANCEL, service.updateTranslationJobState(jobId, state(TranslationStatus.CANCEL)));
        assertEquals(0, service.getFinalScope(jobId).getWordCount());
        assertEquals("fr-FR", service.supportedLanguages().get("fr"));
        assertTrue(service.isDirectionSupported("en", "fr"));
        // ja has no mapping, so the en to ja direction is unsupported and creating such a job
        // throws NOT_SUPPORTED_LANG_DIRECTION.
        assertFalse(service.isDirectionSupported("en", "ja"));
        assertEquals(TranslationException.ErrorCode.NOT_SUPPORTED_LANG_DIRECTION,
            assertThrows(TranslationException.class, () -> service.createTranslationJob("x", null, "en", "ja", null, null, null)).getErrorCode());
    }

    @Test
    void unmappedLocaleFailedAndStalledMachineTranslationsAreErrors() throws Exception {
        // Translating into the unmapped ja fails.
        assertThrows(TranslationException.class, () -> service().translateString("Hello", "en", "ja", ContentType.PLAIN, "general"));
        // An array holding "[mt-fail]" makes the whole call throw.
        assertThrows(TranslationException.class, () -> translate("Hello", "[mt-fail]"));
        long start = System.currentTimeMillis();
        // An array holding "[mt-stall]" must end in a timeout error whose message says the work
        // was not done within the specified time.
        TranslationException e = assertThrows(TranslationException.class, () -> translate("Hello", "[mt-stall]"));
        assertTrue(e.getMessage().contains("within the specified time"), e.getMessage());
        // The stalled call has to give up within 8 seconds of wall-clock time, so the wait is
        // bounded.
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    /** A translation project with a French job pod holding the English root page, as the host's translation framework makes it. */
    private static Resource project(String jobId) throws Exception {
        ResourceResolver rr = TestHost.host().resourceResolver();
        // The same nt:unstructured property map is reused for the intermediate dashboard and
        // gadgets nodes.
        Map<String, Object> nt = Map.of("jcr:primaryType", "nt:unstructured");
        // The node is named after the job id, so each created job gets its own project under
        // /content/projects.
        Resource project = rr.create(rr.getResource("/content/projects"), "instant-" + jobId,
            Map.of("jcr:primaryType", "nt:unstructured", "sling:resourceType", "cq/gui/components/projects/admin/card/projectcard"));
        // cq:conf points at the example configuration, and destinationLanguage is an array, here
        // holding only fr.
        Resource content = rr.create(project, "jcr:content", Map.of("jcr:primaryType", "nt:unstructured", "sourceLanguage", "en",
            "destinationLanguage", new String[] {"fr"}, "cq:conf", "/conf/dalverix-example"));
        // The pod's translationObjectID is the job id, which links this project to the service's
        // job.
        Resource pod = rr.create(rr.create(rr.create(content, "dashboard", nt), "gadgets", nt), "translationjob_fr",
            Map.of("jcr:primaryType", "nt:unstructured", "sling:resourceType", "cq/gui/components/projects/admin/pod/translationjobpod",
                "translationObjectID", jobId, "destinationLanguage", "fr", "sourceLanguage", "en"));
        // object0 lists the English root page as a PAGE object with XML content.
        rr.create(pod, "object0", Map.of("jcr:primaryType", "nt:unstructured", "sling:resourceType", "cq/gui/components/projects/admin/card/translation_object",
            "sourcePath", PAGE, "translationFileType", "PAGE", "mimeType", "text/xml"));
        // The commit makes the nodes visible before the service is called.
        rr.commit();
        return project;
    }

    /** The English page as a translation object: its title as translationObjectFile XML. */
    private static TranslationObject page(String id) throws Exception {
        // The page's current title is read first, so the XML carries whatever text the repository
        // holds at the time of the call.
        String title = TestHost.host().resourceResolver().getResource(TITLE).getValueMap().get("jcr:title", String.class);
        // The XML has a single property element, naming the title node and jcr:title as the
        // property to translate.
        String xml = "<translationObjectFile><property nodePath=\"" + TITLE + "\" propertyName=\"jcr:title\">" + title + "</property></translationObjectFile>";
        return StandIn.of(TranslationObject.class, new Object() {
            public String getId() {
                return id;
            }

            public String getTitle() {
                return "English";
            }

            public String getTranslationObjectSourcePath() {
                return PAGE;
            }

            public String getMimeType() {
                return "text/xml";
            }

            // Each call returns a new stream over the same bytes, so the content can be read more
            // than once.
            public InputStream getTranslationObjectInputStream() {
                return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            }

            public TranslationMetadata getTranslationJobMetadata() {
                return StandIn.of(TranslationMetadata.class, new Object() {
                    public TranslationState getTranslationState() {
                        // The job metadata always reports SUBMITTED, whatever the object's id.
                        return state(TranslationStatus.SUBMITTED);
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
}
