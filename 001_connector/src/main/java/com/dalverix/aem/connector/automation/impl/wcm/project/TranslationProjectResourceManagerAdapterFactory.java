/*
 * Sling adapter factory, registered as an OSGi service, that turns a ResourceResolver into a
 * TranslationProjectResourceManager. Each getAdapter call builds a new manager from that resolver
 * and the SlingRepository which the bind and unbind methods keep current.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import javax.annotation.Nonnull;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;

@Component
@Service
@Properties({
    @Property(
            name = "adaptables",
            value = "org.apache.sling.api.resource.ResourceResolver"
    ),
    @Property(
            name = "adapters",
            value = "com.dalverix.aem.connector.automation.impl.TranslationProjectManager"
    ),
})
public class TranslationProjectResourceManagerAdapterFactory implements AdapterFactory {
    @Reference
    private SlingRepository repository;

    @Override
    public <A> A getAdapter(@Nonnull Object adaptable, @Nonnull Class<A> type) {
        // The cast depends on the "adaptables" property, which limits this factory to
        // ResourceResolver inputs.
        ResourceResolver resourceResolver = (ResourceResolver) adaptable;
        TranslationProjectResourceManager projectManager = new TranslationProjectResourceManager(resourceResolver, repository);
        // Class.cast throws ClassCastException if the manager is not an instance of the requested
        // type.
        return type.cast(projectManager);
    }


    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // Clears the field only when the departing instance is the one held, so a repository bound
        // later is kept.
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
