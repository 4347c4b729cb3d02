/*
 * Registers an OSGi AdapterFactory service that declares Resource as the adaptable type and
 * TranslationJob as the adapter type, so that a Resource can be adapted to TranslationJob through
 * this factory. A resource of the translation job pod type becomes a TranslationJobResource, and
 * any other resource yields null, so callers must null-check the adaptTo result.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import javax.annotation.Nonnull;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;

@Component
@Service
@Properties({
        @Property(name = "adaptables", value = "org.apache.sling.api.resource.Resource"),
        @Property(name = "adapters", value = "com.dalverix.aem.connector.automation.impl.TranslationJob")
}
)
public class TranslationJobResourceAdapterFactory implements AdapterFactory {
    @Override
    public <A> A getAdapter(@Nonnull Object adaptable, @Nonnull Class<A> type) {
        // The unchecked cast relies on the adaptables property limiting calls to Resource
        // instances.
        final Resource resource = (Resource) adaptable;
        if (resource.isResourceType(TranslationJobResource.RESOURCE_TYPE)) {
            return type.cast(new TranslationJobResource(resource));
        }
        return null;
    }
}
