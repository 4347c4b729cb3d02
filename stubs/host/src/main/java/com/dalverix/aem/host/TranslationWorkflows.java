/**
 * Stand-in for the AEM translation framework's stock workflows that the connector starts (process labels
 * create_language_copy, update_language_copy, prepare_translation_project, sync_translation_job). They create language
 * copies (copying the source page's content under the target language root), an AEM translation project in
 * projectFolderPath (with owner and observer groups) with one translation job pod per target language and its translation objects, and drive the
 * TranslationService of the factory the translation integration config names: create the job, upload each object
 * (pages as translationObjectFile XML of their text properties, assets as their original rendition), commit it;
 * sync_translation_job starts a DRAFT job marked START_TRANSLATION, or imports the translated objects into the copies;
 * {@link #poll} does the same periodically for the jobs under way, as AEM's translation job poller.
 */
package com.dalverix.aem.host;

import com.adobe.granite.translation.api.TranslationConstants.TranslationMethod;
import com.adobe.granite.translation.api.TranslationConstants.TranslationStatus;
import com.adobe.granite.translation.api.TranslationMetadata;
import com.adobe.granite.translation.api.TranslationObject;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationServiceFactory;
import com.adobe.granite.translation.api.TranslationState;
import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.commons.jcr.JcrUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.jcr.Session;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.UserManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TranslationWorkflows {

    public static final String[] LABELS = {"create_language_copy", "update_language_copy", "prepare_translation_project", "sync_translation_job"};
    private static final String POD = "cq/gui/components/projects/admin/pod/translationjobpod";
    private static final String OBJECT = "cq/gui/components/projects/admin/card/translation_object";
    /**
     * Only these six property names are sent for translation, found at any depth under
     * jcr:content. AEM instead picks the properties, components and references to translate by its
     * translation rules.
     */
    private static final String[] TEXT_PROPERTIES = {"jcr:title", "jcr:description", "title", "text", "description", "alt"};

    private static final Logger LOG = LoggerFactory.getLogger(TranslationWorkflows.class);

    private final BundleContext bc;

    public TranslationWorkflows(BundleContext bc) {
        this.bc = bc;
    }

    /** The process step of the stock workflow with the given label. */
    public WorkflowProcess process(String label) {
        return (item, session, args) -> {
            ResourceResolver rr = session.adaptTo(ResourceResolver.class);
            rr.refresh();
            try {
                run(label, item, rr);
                rr.commit();
            } catch (WorkflowException e) {
                throw e;
            } catch (Exception e) {
                throw new WorkflowException(label + " failed", e);
            }
        };
    }

    /** AEM's translation job poller: every period, syncs the pods whose job is submitted, committed, in progress or translated. */
    public void poll(ResourceResolverFactory factory, long periodSeconds) {
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "translation-job-poller");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> {
            try (ResourceResolver rr = factory.getServiceResourceResolver(Collections.emptyMap())) {
                Iterator<Resource> pods = rr.findResources("SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE('/content/projects')"
                    + " AND s.[sling:resourceType] = '" + POD + "' AND (s.translationStatus = 'SUBMITTED'"
                    + " OR s.translationStatus = 'COMMITTED_FOR_TRANSLATION' OR s.translationStatus = 'TRANSLATION_IN_PROGRESS'"
                    + " OR s.translationStatus = 'TRANSLATED')", "JCR-SQL2");
                while (pods.hasNext()) {
                    Resource pod = pods.next();
                    try {
                        sync(rr, pod);
                    } catch (Exception e) {
                        LOG.warn("Could not sync translation job {}", pod.getPath(), e);
                        rr.revert();
                    }
                }
            } catch (Exception | LinkageError e) {
                LOG.warn("Translation job poll failed", e);
            }
        }, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    private void run(String label, WorkItem item, ResourceResolver rr) throws Exception {
        MetaDataMap meta = item.getWorkflowData().getMetaDataMap();
        String payload = String.valueOf(item.getWorkflowData().getPayload());
        List<String> copies = new ArrayList<>();
        String source = meta.get("language", String.class);
        String destination = null;
        if ("sync_translation_job".equals(label)) {
            sync(rr, rr.getResource(payload));
            return;
        } else if ("create_language_copy".equals(label)) {
            source = languageOf(payload);
            for (String lang : meta.get("languageList", "").split(",")) {
                String target = copyPath(payload, lang);
                if (rr.getResource(target) == null) {
                    rr.copy(payload, target.substring(0, target.lastIndexOf('/')));
                    keepLanguage(rr, target, languageOf(target));
                }
                copies.add(target);
            }
        } else if ("update_language_copy".equals(label)) {
            // Each listed copy has its jcr:content deleted and replaced by a copy of the source
            // page's jcr:content, keeping the copy's jcr:language. AEM instead updates an existing
            // language copy through a launch.
            for (String copy : meta.get("sourcePathList", "").split(";")) {
                Resource from = rr.getResource(copyPath(copy, source) + "/jcr:content");
                Resource old = rr.getResource(copy + "/jcr:content");
                if (from != null && old != null) {
                    String language = old.getValueMap().get("jcr:language", String.class);
                    rr.delete(old);
                    rr.copy(from.getPath(), copy);
                    keepLanguage(rr, copy, language);
                }
                copies.add(copy);
            }
        } else if (meta.get("createdCopies", String[].class) != null) {
            copies.addAll(Arrays.asList(meta.get("createdCopies", String[].class)));
        } else if (meta.get("destinationLanguage", String.class) != null) {
            destination = meta.get("destinationLanguage", String.class);
            String target = copyPath(payload, destination);
            copies.add(rr.getResource(target) != null ? target : payload);
        } else {
            copies.addAll(Arrays.asList(meta.get("sourcePathList", payload).split(";")));
        }
        project(rr, meta, source, copies, destination);
    }

    /** The project with one pod per target language, each with its objects; then each job is submitted. */
    private void project(ResourceResolver rr, MetaDataMap meta, String source, List<String> copies, String destination) throws Exception {
        String folder = meta.get("projectFolderPath", "/content/projects");
        String title = meta.get("projectTitle", "Translation project");
        Session session = rr.adaptTo(Session.class);
        JcrUtil.createPath(folder, "sling:OrderedFolder", session);
        String path = JcrUtil.createUniquePath(folder + "/" + JcrUtil.createValidName(title), "nt:unstructured", session).getPath();
        Map<String, List<String>> byLanguage = new HashMap<>();
        for (String copy : copies) {
            byLanguage.computeIfAbsent(destination != null ? destination : languageOf(copy), l -> new ArrayList<>()).add(copy);
        }
        Resource project = rr.getResource(path);
        ModifiableValueMap projectProps = project.adaptTo(ModifiableValueMap.class);
        projectProps.putAll(Map.of("sling:resourceType", "cq/gui/components/projects/admin/card/projectcard", "jcr:title", title));
        UserManager users = ((JackrabbitSession) session).getUserManager();
        for (String role : new String[] {"owner", "observer"}) {
            String group = "projects-" + project.getName() + "-" + role;
            if (users.getAuthorizable(group) == null) {
                users.createGroup(group);
            }
            projectProps.put("role_" + role, group);
        }
        Map<String, Object> content = new HashMap<>(Map.of("jcr:primaryType", "nt:unstructured", "jcr:title", title,
            "sling:resourceType", "cq/gui/components/projects/admin/card/projectcontent",
            "sourceLanguage", source == null ? "" : source, "destinationLanguage", byLanguage.keySet().toArray(new String[0])));
        for (String setting : new String[] {"translationAutomaticApproveEnable", "translationAutomaticDeleteLaunchEnable",
            "translationAutomaticPromoteLaunchEnable"}) {
            content.put(setting, false); // AEM's defaults for a new translation project
        }
        String conf = HostTranslationCloudConfigUtil.confPath(rr.getResource(copies.get(0)));
        if (conf != null) {
            content.put("cq:conf", conf);
        }
        Resource gadgets = rr.create(rr.create(rr.create(project, "jcr:content", content), "dashboard", Map.of("jcr:primaryType", "nt:unstructured")),
            "gadgets", Map.of("jcr:primaryType", "nt:unstructured"));
        List<Resource> pods = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : byLanguage.entrySet()) {
            Resource pod = rr.create(gadgets, "translationjob_" + JcrUtil.createValidName(e.getKey()), Map.of("jcr:primaryType", "nt:unstructured",
                "sling:resourceType", POD, "jcr:title", title, "translationStatus", "DRAFT", "destinationLanguage", e.getKey(),
                "sourceLanguage", source == null ? "" : source));
            int n = 0;
            for (String copy : e.getValue()) {
                Resource r = rr.getResource(copy);
                boolean asset = r != null && r.isResourceType("dam:Asset");
                String mime = asset ? r.getValueMap().get("jcr:content/renditions/original/jcr:content/jcr:mimeType", "application/octet-stream") : "text/xml";
                rr.create(pod, "object" + n++, Map.of("jcr:primaryType", "nt:unstructured", "sling:resourceType", OBJECT,
                    "sourcePath", copy, "translationStatus", "DRAFT", "translationFileType", asset ? "ASSET" : "PAGE", "mimeType", mime));
            }
            pods.add(pod);
        }
        rr.commit();
        LOG.info("Translation project {} for {}", path, byLanguage);
        for (Resource pod : pods) {
            submit(rr, pod);
        }
    }

    /** Creates the job, uploads the pod's objects and commits the job for translation. */
    private void submit(ResourceResolver rr, Resource pod) throws Exception {
        ModifiableValueMap props = pod.adaptTo(ModifiableValueMap.class);
        TranslationService service = service(rr, pod);
        String jobId = service.createTranslationJob(props.get("jcr:title", "") + "_" + props.get("destinationLanguage", ""), null,
            props.get("sourceLanguage", ""), props.get("destinationLanguage", ""), null, state(TranslationStatus.DRAFT), null);
        props.put("translationObjectID", jobId);
        rr.commit();
        for (Resource object : objects(pod)) { // saved with the commit for translation below, as one change
            String id = service.uploadTranslationObject(jobId, object(object));
            object.adaptTo(ModifiableValueMap.class).put("translationStatus", TranslationStatus.SUBMITTED.name());
            if (id != null) {
                object.adaptTo(ModifiableValueMap.class).put("translationObjectID", id);
            }
        }
        TranslationStatus status = service.updateTranslationJobState(jobId, state(TranslationStatus.COMMITTED_FOR_TRANSLATION));
        props.put("translationStatus", status.name());
        props.put("currentPollerAction", "");
        for (Resource object : objects(pod)) {
            object.adaptTo(ModifiableValueMap.class).put("translationStatus", status.name());
        }
        rr.commit();
    }

    /** Starts a DRAFT job marked START_TRANSLATION; otherwise imports the objects the service has translated. */
    private void sync(ResourceResolver rr, Resource pod) throws Exception {
        ModifiableValueMap props = pod.adaptTo(ModifiableValueMap.class);
        String jobId = props.get("translationObjectID", "");
        if (jobId.isEmpty() || "START_TRANSLATION".equals(props.get("currentPollerAction", ""))) {
            submit(rr, pod);
            return;
        }
        TranslationService service = service(rr, pod);
        boolean all = true;
        for (Resource object : objects(pod)) {
            TranslationObject to = object(object);
            TranslationStatus status = service.getTranslationObjectStatus(jobId, to);
            if (status == TranslationStatus.TRANSLATED) {
                importObject(rr, object.getValueMap().get("sourcePath", String.class), props.get("destinationLanguage", ""),
                    service.getTranslatedObject(jobId, to));
                LOG.info("Translation job {}: imported {}", pod.getPath(), object.getValueMap().get("sourcePath", String.class));
                status = TranslationStatus.READY_FOR_REVIEW;
            }
            all &= status == TranslationStatus.READY_FOR_REVIEW || status == TranslationStatus.APPROVED;
            object.adaptTo(ModifiableValueMap.class).put("translationStatus", status.name());
        }
        props.put("translationStatus", all ? TranslationStatus.READY_FOR_REVIEW.name() : service.getTranslationJobStatus(jobId).name());
        rr.commit();
    }

    /**
     * Writes translated XML properties at their node paths; a target not in the job's language (a form, which has no
     * language copies) keeps them apart, under its dictionary/&lt;language&gt; node at the paths relative to its
     * jcr:content. An asset's stream replaces its original rendition.
     */
    private static void importObject(ResourceResolver rr, String target, String language, InputStream in) throws Exception {
        Resource r = rr.getResource(target);
        if (r != null && r.isResourceType("dam:Asset")) {
            Resource original = rr.getResource(target + "/jcr:content/renditions/original/jcr:content");
            original.adaptTo(ModifiableValueMap.class).put("jcr:data", in);
        } else {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList properties = doc.getElementsByTagName("property");
            String contentPath = target + "/jcr:content";
            boolean apart = !language.equals(languageOf(target));
            for (int i = 0; i < properties.getLength(); i++) {
                Element p = (Element) properties.item(i);
                String path = p.getAttribute("nodePath");
                Resource node = apart && path.startsWith(contentPath) ? ResourceUtil.getOrCreateResource(rr,
                    target + "/dictionary/" + language + path.substring(contentPath.length()), "nt:unstructured", "nt:unstructured", false)
                    : rr.getResource(path);
                if (node != null) {
                    node.adaptTo(ModifiableValueMap.class).put(p.getAttribute("propertyName"), p.getTextContent());
                }
            }
        }
        Resource content = rr.getResource(target + "/jcr:content");
        if (content != null) {
            content.adaptTo(ModifiableValueMap.class).put("cq:lastTranslationDone", Calendar.getInstance());
        }
    }

    private TranslationService service(ResourceResolver rr, Resource pod) throws Exception {
        Resource first = rr.getResource(objects(pod).get(0).getValueMap().get("sourcePath", String.class));
        MachineTranslationCloudConfig mt = new HostMachineTranslationUtil().getAppliedMachineTranslationCloudConfigs(first);
        boolean asset = first.isResourceType("dam:Asset");
        String provider = mt == null ? null : asset ? mt.getDefaultTranslationProviderForAssets() : mt.getDefaultTranslationProviderForSites();
        ServiceReference<?>[] refs = bc.getServiceReferences(TranslationServiceFactory.class.getName(),
            "(" + TranslationServiceFactory.PROPERTY_TRANSLATION_FACTORY + "=" + provider + ")");
        if (refs == null) {
            throw new WorkflowException("No translation service factory " + provider + " for " + first.getPath());
        }
        TranslationServiceFactory factory = (TranslationServiceFactory) bc.getService(refs[0]);
        String config = new HostTranslationCloudConfigUtil(null).getCloudConfigPathAppliedOnResource(first, factory.getServiceCloudConfigClass());
        // The translation method is always human translation here, whereas AEM takes it from the
        // translation integration config that applies.
        return factory.createTranslationService(TranslationMethod.HUMAN_TRANSLATION, config);
    }

    private static List<Resource> objects(Resource pod) {
        List<Resource> list = new ArrayList<>();
        pod.getChildren().forEach(c -> {
            if (c.isResourceType(OBJECT)) {
                list.add(c);
            }
        });
        return list;
    }

    /** A translation object node as the service sees it. */
    private static TranslationObject object(Resource node) {
        ResourceResolver rr = node.getResourceResolver();
        String path = node.getValueMap().get("sourcePath", String.class);
        return StandIn.of(TranslationObject.class, new Object() {
            public String getTitle() {
                Resource r = rr.getResource(path);
                return r == null ? path : r.getValueMap().get("jcr:content/jcr:title", r.getName());
            }

            public String getTranslationObjectSourcePath() {
                return path;
            }

            public String getTranslationObjectTargetPath() {
                return path;
            }

            public String getMimeType() {
                return node.getValueMap().get("mimeType", String.class);
            }

            public String getId() {
                return node.getValueMap().get("translationObjectID", String.class);
            }

            public TranslationMetadata getTranslationJobMetadata() {
                TranslationState state = state(TranslationStatus.fromString(node.getValueMap().get("translationStatus", "DRAFT")));
                return StandIn.of(TranslationMetadata.class, new Object() {
                    public TranslationState getTranslationState() {
                        return state;
                    }
                });
            }

            public InputStream getTranslationObjectInputStream() {
                Resource original = rr.getResource(path + "/jcr:content/renditions/original/jcr:content");
                return original != null ? original.getValueMap().get("jcr:data", InputStream.class) : getTranslationObjectXMLInputStream();
            }

            public InputStream getTranslationObjectXMLInputStream() {
                return new ByteArrayInputStream(xml(rr.getResource(path + "/jcr:content")).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** translationObjectFile XML with one property element per non-empty text property under the content. */
    private static String xml(Resource content) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("translationObjectFile");
            doc.appendChild(root);
            List<Resource> todo = new ArrayList<>(content == null ? List.of() : List.of(content));
            while (!todo.isEmpty()) {
                Resource r = todo.remove(0);
                for (String name : TEXT_PROPERTIES) {
                    String value = r.getValueMap().get(name, String.class);
                    if (value != null && !value.isEmpty()) {
                        Element p = doc.createElement("property");
                        p.setAttribute("nodePath", r.getPath());
                        p.setAttribute("propertyName", name);
                        p.setTextContent(value);
                        root.appendChild(p);
                    }
                }
                r.getChildren().forEach(todo::add);
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static TranslationState state(TranslationStatus status) {
        return StandIn.of(TranslationState.class, new Object() {
            private TranslationStatus current = status;

            public TranslationStatus getStatus() {
                return current;
            }

            public void setStatus(TranslationStatus s) {
                current = s;
            }
        });
    }

    /** A copied page keeps the language of its place. */
    private static void keepLanguage(ResourceResolver rr, String page, String language) {
        Resource content = rr.getResource(page + "/jcr:content");
        if (content != null && language != null && content.getValueMap().containsKey("jcr:language")) {
            content.adaptTo(ModifiableValueMap.class).put("jcr:language", language);
        }
    }

    /** The language of a path: the name of its language root (a segment such as en, fr, de_de). */
    private static String languageOf(String path) {
        String root = com.day.cq.commons.LanguageUtil.getLanguageRoot(path);
        return root == null ? null : root.substring(root.lastIndexOf('/') + 1);
    }

    /** The path in the given language: the language root segment replaced. */
    private static String copyPath(String path, String language) {
        String root = com.day.cq.commons.LanguageUtil.getLanguageRoot(path);
        return root == null ? path : root.substring(0, root.lastIndexOf('/') + 1) + language + path.substring(root.length());
    }
}
