/**
 * Stand-in for AEM's Granite workflow engine: a WorkflowSession adapted from a ResourceResolver gets runtime models
 * from /var/workflow/models (a legacy id /etc/workflow/models/X/jcr:content/model resolves to /var/workflow/models/X),
 * starts workflows and runs, in the background, the model's PROCESS and EXTERNAL_PROCESS nodes in their order.
 * The start metadata goes into the workflow data's metadata, which is also the workflow's (node metaData).
 * A node runs only if the workflow data metadata has a non-empty value for its metaData "onlyIf" key and an empty one
 * for its "unless" key (false counts as empty). External steps are polled every metaData PERIOD seconds (default 5) until finished or
 * metaData "timeout" seconds (default 3600). Instances, with their metaData and workItems/<id>/metaData
 * (failedNodeTitle, failureMessage, failureStack on a failure, which stops the workflow), live under
 * /var/workflow/instances/server0/<date>. Steps are the WorkflowProcess and WorkflowExternalProcess services, named in
 * the node's metaData PROCESS / EXTERNAL_PROCESS by process.label, component.name or class name.
 */
package com.dalverix.aem.host;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowExternalProcess;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.adobe.granite.workflow.model.WorkflowNode;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import com.day.cq.commons.jcr.JcrUtil;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowEngine {

    private static final Logger LOG = LoggerFactory.getLogger(WorkflowEngine.class);
    private static final String LEGACY = "^/etc/workflow/models/(.*)/jcr:content/model$";
    private static final String INSTANCES = "/var/workflow/instances/server0/";

    private final ResourceResolverFactory factory;
    private final BundleContext bc;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Instance> instances = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public WorkflowEngine(ResourceResolverFactory factory, BundleContext bc) {
        this.factory = factory;
        this.bc = bc;
    }

    public WorkflowSession session(ResourceResolver resolver) {
        return StandIn.of(WorkflowSession.class, new Sess(resolver));
    }

    /** Metadata map: Sling value conversion on get(key, type) and get(key, default). */
    public static class Meta extends HashMap<String, Object> implements MetaDataMap {
        private static final long serialVersionUID = 1L;

        public Meta(Map<String, ?> values) {
            values.forEach((k, v) -> {
                if (v != null && !k.startsWith("jcr:")) {
                    put(k, v);
                }
            });
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            return new ValueMapDecorator(this).get(key, type);
        }

        @Override
        public <T> T get(String key, T defaultValue) {
            return new ValueMapDecorator(this).get(key, defaultValue);
        }
    }

    /** A model node: its title, type and metaData. */
    public static class Node {
        final String id;
        final String title;
        final String type;
        final Meta meta;

        Node(Resource r) {
            id = r.getPath();
            title = r.getValueMap().get("title", r.getName());
            type = r.getValueMap().get("type", "");
            Resource m = r.getChild("metaData");
            meta = new Meta(m == null ? Collections.emptyMap() : m.getValueMap());
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public MetaDataMap getMetaDataMap() {
            return meta;
        }
    }

    /** A runtime model: its id, title and nodes. */
    public static class Model {
        final String id;
        final String title;
        final List<Node> nodes = new ArrayList<>();

        Model(Resource r) {
            id = r.getPath();
            title = r.getValueMap().get("title", r.getName());
            Resource nodes = r.getChild("nodes");
            if (nodes != null) {
                nodes.getChildren().forEach(n -> this.nodes.add(new Node(n)));
            }
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public List<WorkflowNode> getNodes() {
            List<WorkflowNode> list = new ArrayList<>();
            nodes.forEach(n -> list.add(StandIn.of(WorkflowNode.class, n)));
            return list;
        }
    }

    /** Workflow data: payload type, payload and metadata. */
    public static class Data {
        final String payloadType;
        final Object payload;
        final Meta meta = new Meta(Collections.emptyMap());

        Data(String payloadType, Object payload) {
            this.payloadType = payloadType;
            this.payload = payload;
        }

        public String getPayloadType() {
            return payloadType;
        }

        public Object getPayload() {
            return payload;
        }

        public MetaDataMap getMetaDataMap() {
            return meta;
        }
    }

    /** A workflow instance. */
    public class Instance {
        final String id;
        final Model model;
        final Data data;
        final String initiator;
        final Date started = new Date();
        volatile String state = "RUNNING";
        final List<WorkItem> items = new ArrayList<>();
        final WorkflowData dataProxy;
        final Workflow proxy;

        Instance(String id, Model model, Data data, String initiator) {
            this.id = id;
            this.model = model;
            this.data = data;
            this.initiator = initiator;
            this.dataProxy = StandIn.of(WorkflowData.class, data);
            this.proxy = StandIn.of(Workflow.class, this);
        }

        public String getId() {
            return id;
        }

        public String getState() {
            return state;
        }

        public String getInitiator() {
            return initiator;
        }

        public Date getTimeStarted() {
            return started;
        }

        public boolean isActive() {
            return "RUNNING".equals(state);
        }

        public WorkflowData getWorkflowData() {
            return dataProxy;
        }

        public MetaDataMap getMetaDataMap() {
            return data.meta;
        }

        public WorkflowModel getWorkflowModel() {
            return StandIn.of(WorkflowModel.class, model);
        }

        public List<WorkItem> getWorkItems() {
            return new ArrayList<>(items);
        }
    }

    /** The session of one resolver. */
    public class Sess {
        final ResourceResolver resolver;

        Sess(ResourceResolver resolver) {
            this.resolver = resolver;
        }

        @SuppressWarnings("unchecked")
        public <T> T adaptTo(Class<T> type) {
            return ResourceResolver.class.equals(type) ? (T) resolver : Session.class.equals(type) ? (T) resolver.adaptTo(Session.class) : null;
        }

        public WorkflowModel getModel(String id) throws WorkflowException {
            Resource r = resolver.getResource(id.replaceFirst(LEGACY, "/var/workflow/models/$1"));
            if (r == null) {
                throw new WorkflowException("No workflow model " + id);
            }
            return StandIn.of(WorkflowModel.class, new Model(r));
        }

        public WorkflowData newWorkflowData(String payloadType, Object payload) {
            return StandIn.of(WorkflowData.class, new Data(payloadType, payload));
        }

        public Workflow startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException {
            return startWorkflow(model, data, Collections.emptyMap());
        }

        public Workflow startWorkflow(WorkflowModel model, WorkflowData data, Map<String, Object> metaData) throws WorkflowException {
            Model m = (Model) StandIn.target(model);
            String id = INSTANCES + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/"
                + m.id.substring(m.id.lastIndexOf('/') + 1) + "_" + counter.incrementAndGet();
            Data d = (Data) StandIn.target(data);
            d.meta.putAll(new Meta(metaData));
            Instance instance = new Instance(id, m, d, resolver.getUserID());
            try {
                JcrUtil.createPath(id, "sling:Folder", "cq:Workflow", resolver.adaptTo(Session.class), false);
                ModifiableValueMap props = resolver.getResource(id).adaptTo(ModifiableValueMap.class);
                props.put("modelId", m.id);
                props.put("startTime", Calendar.getInstance());
                props.put("status", "RUNNING");
                props.put("initiator", instance.initiator);
                props.put("payload", String.valueOf(instance.data.payload));
                write(resolver, id + "/metaData", d.meta);
                resolver.commit();
            } catch (PersistenceException | RepositoryException e) {
                throw new WorkflowException("Could not store workflow " + id, e);
            }
            instances.put(id, instance);
            executor.execute(() -> run(instance));
            LOG.info("Started workflow {} of model {} on {}", id, m.id, instance.data.payload);
            return instance.proxy;
        }

        public Workflow getWorkflow(String id) throws WorkflowException {
            // Workflows are looked up only in this engine object's in-memory map. One started by
            // an earlier engine object, or present only in the repository, gives a
            // WorkflowException here, whereas AEM's engine loads instances from
            // /var/workflow/instances.
            Instance instance = instances.get(id);
            if (instance == null) {
                throw new WorkflowException("No workflow " + id);
            }
            return instance.proxy;
        }

        public void terminateWorkflow(Workflow workflow) throws WorkflowException {
            Instance instance = instances.get(workflow.getId());
            if (instance == null) {
                throw new WorkflowException("No workflow " + workflow.getId());
            }
            instance.state = "ABORTED";
            status(instance);
        }
    }

    private void run(Instance instance) {
        try (ResourceResolver resolver = factory.getServiceResourceResolver(Collections.emptyMap())) {
            WorkflowSession session = session(resolver);
            // Nodes run in the order of the children of the model's nodes resource, and the
            // model's transitions are never read. AEM's engine follows those transitions and waits
            // at participant steps for a user to act. This loop instead skips splits, participants
            // and every node type other than PROCESS and EXTERNAL_PROCESS, and it never branches.
            for (Node node : instance.model.nodes) {
                boolean process = "PROCESS".equals(node.type);
                if (!instance.isActive() || (!process && !"EXTERNAL_PROCESS".equals(node.type)) || !applies(node, instance.data.meta)) {
                    continue;
                }
                String itemId = instance.id + "/workItems/" + node.id.substring(node.id.lastIndexOf('/') + 1) + "_" + instance.items.size();
                Meta itemMeta = new Meta(Collections.emptyMap());
                WorkItem item = StandIn.of(WorkItem.class, new Object() {
                    public String getId() {
                        return itemId;
                    }

                    public WorkflowNode getNode() {
                        return StandIn.of(WorkflowNode.class, node);
                    }

                    public Workflow getWorkflow() {
                        return instance.proxy;
                    }

                    public WorkflowData getWorkflowData() {
                        return instance.dataProxy;
                    }

                    public MetaDataMap getMetaDataMap() {
                        return itemMeta;
                    }
                });
                instance.items.add(item);
                try {
                    LOG.info("Workflow {}: step \"{}\"", instance.id, node.title);
                    resolver.refresh();
                    if (process) {
                        step(WorkflowProcess.class, node.meta.get("PROCESS", String.class)).execute(item, session, node.meta);
                    } else {
                        external(step(WorkflowExternalProcess.class, node.meta.get("EXTERNAL_PROCESS", String.class)), item, session, node.meta, instance);
                    }
                } catch (Exception | LinkageError e) {
                    LOG.error("Workflow {}: step \"{}\" failed", instance.id, node.title, e);
                    StringWriter stack = new StringWriter();
                    e.printStackTrace(new PrintWriter(stack));
                    itemMeta.put("failedNodeTitle", node.title);
                    itemMeta.put("failureMessage", String.valueOf(e.getMessage()));
                    itemMeta.put("failureStack", stack.toString());
                    save(resolver, instance, itemId, itemMeta);
                    return;
                }
                save(resolver, instance, itemId, itemMeta);
            }
            if (instance.isActive()) {
                instance.state = "COMPLETED";
                status(instance);
            }
            LOG.info("Workflow {} ended: {}", instance.id, instance.state);
        } catch (LoginException | RuntimeException e) {
            LOG.error("Workflow {} broke", instance.id, e);
        }
    }

    private static boolean applies(Node node, Meta data) {
        String onlyIf = node.meta.get("onlyIf", String.class);
        String unless = node.meta.get("unless", String.class);
        return (onlyIf == null || !isEmpty(data.get(onlyIf))) && (unless == null || isEmpty(data.get(unless)));
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || Boolean.FALSE.equals(v) || (v instanceof Object[] && ((Object[]) v).length == 0);
    }

    private void external(WorkflowExternalProcess step, WorkItem item, WorkflowSession session, Meta args, Instance instance) throws Exception {
        // each poll sees what other sessions saved meanwhile, as a new session would
        Serializable id = step.execute(item, session, args);
        long period = args.get("PERIOD", 5L) * 1000;
        long end = System.currentTimeMillis() + args.get("timeout", 3600L) * 1000;
        ResourceResolver resolver = session.adaptTo(ResourceResolver.class);
        while (id != null && instance.isActive() && System.currentTimeMillis() < end && !step.hasFinished(id, item, session, args)) {
            resolver.commit();
            Thread.sleep(period);
            resolver.refresh();
        }
        if (instance.isActive()) {
            step.handleResult(id, item, session, args);
        }
    }

    private <T> T step(Class<T> type, String name) throws Exception {
        ServiceReference<?>[] refs = bc.getServiceReferences(type.getName(), null);
        for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
            Object service = bc.getService(ref);
            if (name != null && (name.equals(ref.getProperty("process.label")) || name.equals(ref.getProperty("component.name"))
                || name.equals(service.getClass().getName()))) {
                return type.cast(service);
            }
        }
        throw new WorkflowException("No " + type.getSimpleName() + " service " + name);
    }

    private void save(ResourceResolver resolver, Instance instance, String itemId, Meta itemMeta) {
        try {
            resolver.refresh();
            write(resolver, instance.id + "/metaData", instance.data.meta);
            if (!itemMeta.isEmpty()) {
                write(resolver, itemId + "/metaData", itemMeta);
            }
            resolver.commit();
        } catch (PersistenceException e) {
            LOG.error("Could not store workflow {}", instance.id, e);
        }
    }

    private void status(Instance instance) {
        try (ResourceResolver resolver = factory.getServiceResourceResolver(Collections.emptyMap())) {
            Resource node = resolver.getResource(instance.id);
            if (node != null) {
                node.adaptTo(ModifiableValueMap.class).put("status", instance.state);
                resolver.commit();
            }
        } catch (LoginException | PersistenceException e) {
            LOG.error("Could not store the status of workflow {}", instance.id, e);
        }
    }

    /** Writes the map's JCR-storable values (Date as Calendar, others as text) into the nt:unstructured node at path. */
    private static void write(ResourceResolver resolver, String path, Map<String, Object> values) throws PersistenceException {
        try {
            JcrUtil.createPath(path, "nt:unstructured", "nt:unstructured", resolver.adaptTo(Session.class), false);
        } catch (RepositoryException e) {
            throw new PersistenceException("Could not create " + path, e);
        }
        ModifiableValueMap props = resolver.getResource(path).adaptTo(ModifiableValueMap.class);
        for (Map.Entry<String, Object> e : new HashMap<>(values).entrySet()) {
            Object v = e.getValue();
            if (v instanceof Date) {
                Calendar c = Calendar.getInstance();
                c.setTime((Date) v);
                v = c;
            } else if (!(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Calendar || v instanceof String[])) {
                v = String.valueOf(v);
            }
            props.put(e.getKey(), v);
        }
    }
}
