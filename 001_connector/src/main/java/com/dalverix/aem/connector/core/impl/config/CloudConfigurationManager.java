/*
 * Lists the Dalverix credentials found under every /conf tenant and tells registered listeners
 * when such a configuration changes or is removed. getConfigurations opens a service resource
 * resolver, walks each tenant's Dalverix cloud config folder, and adapts each child to
 * DalverixCloudConfig. It returns each valid config followed by its valid locale project configs.
 * handleEvent receives the filtered resource events and runs every listener, and listeners are
 * expected to call getConfigurations again.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.dalverix.aem.connector.core.ConfigurationManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixCredentials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingConstants;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service()
@Component()
@Properties({
        // Only changes and removals of a dalverix-translation jcr:content under any /conf tenant
        // trigger handleEvent, which ignores the event contents.
        @Property(name = org.osgi.service.event.EventConstants.EVENT_TOPIC, value = {SlingConstants.TOPIC_RESOURCE_CHANGED, SlingConstants.TOPIC_RESOURCE_REMOVED}),
        @Property(name = org.osgi.service.event.EventConstants.EVENT_FILTER, value = "(path=/conf/*/settings/cloudconfigs/translation/dalverix-translation/jcr:content)")
})
public class CloudConfigurationManager implements ConfigurationManager, EventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudConfigurationManager.class);
    public static final String CLOUD_CONFIG_ROOT = "/conf";
    public static final String CLOUD_CONFIG_RELATIVE_PATH = "settings/cloudconfigs/translation/dalverix-translation";
    @Reference
    private ResourceResolverFactory resolverFactory;

    // A copy-on-write set, so adding a listener twice keeps one entry. handleEvent iterates over a
    // snapshot, so listeners may add or remove themselves while it runs.
    private final Collection<Runnable> listeners = new CopyOnWriteArraySet<>();

    // Scans each direct child of /conf for the Dalverix cloud config folder and adapts every
    // entry in it. Returns a new list each call, which is empty when the service login fails
    // instead of throwing.
    @Override
    public Collection<DalverixCredentials> getConfigurations() {
        Collection<DalverixCredentials> configurations = new ArrayList<>();
        try {
            // Uses the service user mapped for this bundle, with empty authentication info. The
            // resolver is closed in the finally below whatever happens during the scan.
            ResourceResolver resolver = resolverFactory.getServiceResourceResolver(Collections.EMPTY_MAP);
            try {
                // Sling's resolve returns a resource even for a path that does not exist, and such
                // a resource has no children, so the loop then does nothing.
                Resource rootResource = resolver.resolve(CLOUD_CONFIG_ROOT);
                for (Resource rootChild : rootResource.getChildren()) {
                    // The relative path is joined under each tenant, giving
                    // /conf/<tenant>/settings/cloudconfigs/translation/dalverix-translation.
                    // Tenants without that folder are skipped.
                    Resource configurationResource = rootChild.getChild(CLOUD_CONFIG_RELATIVE_PATH);
                    if (configurationResource != null) {
                        for (Resource child : configurationResource.getChildren()) {
                            // adaptTo returns null when no adapter applies, and that child is
                            // logged as invalid and skipped.
                            DalverixCloudConfig config = child.adaptTo(DalverixCloudConfig.class);
                            if (config != null && config.isValid()) {

                                configurations.add(config);
                                // Each parent config is added first and then its valid locale
                                // project configs. Invalid locale configs are dropped without a
                                // log entry.
                                config.getLocaleProjectConfigs().stream()
                                        .filter(DalverixCredentials::isValid)
                                        .forEach(configurations::add);
                            } else {
                                LOGGER.warn("Skipped invalid Cloud Configuration at {}", child.getPath());
                            }
                        }
                    }
                }
            } finally {
                resolver.close();
            }
        } catch (LoginException e) {
            // Only a LoginException is caught, and it is logged by message without a stack trace.
            // Other runtime exceptions propagate to the caller.
            LOGGER.error(String.format("Failed to load available cloud configurations: %s." +
                    " Check service user mappings for Dalverix Bundles", e.getMessage()));
        }
        return configurations;
    }

    @Override
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    @Override
    public void handleEvent(Event event) {
        // The event's content is ignored. If a listener throws, the listeners after it are not run
        // for that event.
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    // The resolver factory reference is managed like the others: bind replaces it, and unbind
    // clears it only if the same instance is still held.
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
