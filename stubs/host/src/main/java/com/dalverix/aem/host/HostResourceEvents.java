/**
 * Stand-in for Sling's resource events (the OSGi events Sling posts for repository changes): JCR changes become
 * org/apache/sling/api/resource/Resource/{ADDED,CHANGED,REMOVED} events with the node's path and resourceType, handed
 * in the background to the EventHandler services whose event.topics and event.filter match (osgi-mock's EventAdmin
 * ignores event.filter).
 */
package com.dalverix.aem.host;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;
import org.apache.sling.api.SlingConstants;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostResourceEvents implements EventListener {

    private static final Logger LOG = LoggerFactory.getLogger(HostResourceEvents.class);
    private static final int TYPES = javax.jcr.observation.Event.NODE_ADDED | javax.jcr.observation.Event.NODE_REMOVED
        | javax.jcr.observation.Event.PROPERTY_ADDED | javax.jcr.observation.Event.PROPERTY_CHANGED | javax.jcr.observation.Event.PROPERTY_REMOVED;

    private final ResourceResolverFactory factory;
    private final BundleContext bc;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The observing resolver, held here: Sling closes a resolver nothing references any more. */
    private final ResourceResolver observing;

    private HostResourceEvents(ResourceResolverFactory factory, BundleContext bc) throws Exception {
        this.factory = factory;
        this.bc = bc;
        this.observing = factory.getServiceResourceResolver(Collections.emptyMap());
    }

    /** Starts observing the repository through a service resolver that stays open. */
    public static void start(ResourceResolverFactory factory, BundleContext bc) throws Exception {
        HostResourceEvents events = new HostResourceEvents(factory, bc);
        events.observing.adaptTo(Session.class).getWorkspace().getObservationManager().addEventListener(events, TYPES, "/", true, null, null, false);
    }

    @Override
    public void onEvent(EventIterator events) {
        Map<String, String> changes = new LinkedHashMap<>(); // node path to topic
        while (events.hasNext()) {
            javax.jcr.observation.Event e = events.nextEvent();
            try {
                String path = e.getPath();
                if (e.getType() == javax.jcr.observation.Event.NODE_ADDED) {
                    changes.put(path, SlingConstants.TOPIC_RESOURCE_ADDED);
                } else if (e.getType() == javax.jcr.observation.Event.NODE_REMOVED) {
                    changes.put(path, SlingConstants.TOPIC_RESOURCE_REMOVED);
                } else {
                    changes.putIfAbsent(path.substring(0, Math.max(1, path.lastIndexOf('/'))), SlingConstants.TOPIC_RESOURCE_CHANGED);
                }
            } catch (RepositoryException ex) {
                LOG.warn("Unreadable observation event", ex);
            }
        }
        executor.execute(() -> dispatch(changes));
    }

    private void dispatch(Map<String, String> changes) {
        try (ResourceResolver resolver = factory.getServiceResourceResolver(Collections.emptyMap())) {
            ServiceReference<?>[] refs = bc.getServiceReferences(EventHandler.class.getName(), null);
            for (Map.Entry<String, String> change : changes.entrySet()) {
                // Each event carries only the path and, where present, the resource type; Sling's
                // own resource events also list the names of the added, changed and removed
                // properties (resourceAddedAttributes, resourceChangedAttributes,
                // resourceRemovedAttributes).
                Map<String, Object> props = new HashMap<>();
                props.put(SlingConstants.PROPERTY_PATH, change.getKey());
                Resource resource = resolver.getResource(change.getKey());
                if (resource != null && resource.getValueMap().containsKey("sling:resourceType")) {
                    props.put(SlingConstants.PROPERTY_RESOURCE_TYPE, resource.getResourceType());
                }
                Event event = new Event(change.getValue(), props);
                for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                    Object filter = ref.getProperty(EventConstants.EVENT_FILTER);
                    if (topicMatches(ref.getProperty(EventConstants.EVENT_TOPIC), event.getTopic())
                        && (filter == null || event.matches(FrameworkUtil.createFilter(String.valueOf(filter))))) {
                        ((EventHandler) bc.getService(ref)).handleEvent(event);
                    }
                }
            }
        } catch (Exception | Error e) {
            LOG.error("Resource events not delivered", e);
        }
    }

    private static boolean topicMatches(Object topics, String topic) {
        for (String t : topics instanceof String[] ? (String[]) topics : topics == null ? new String[0] : new String[] {String.valueOf(topics)}) {
            if (t.equals(topic) || t.equals("*") || (t.endsWith("/*") && topic.startsWith(t.substring(0, t.length() - 1)))) {
                return true;
            }
        }
        return false;
    }
}
