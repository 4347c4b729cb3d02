/*
 * Registers a Sling adapter that turns a Resource or a DAM Asset into a TranslatableNode by
 * adapting it to its JCR node and wrapping that node with a derived page or asset type. It returns
 * null when no JCR node backs the source or when the source is of another class.
 */
package com.dalverix.aem.connector.automation.impl.related;

import com.day.cq.dam.api.Asset;

import javax.annotation.Nonnull;
import javax.jcr.Node;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;

@Service
@Component
@Properties(value = {
        @Property(
                name = "adaptables",
                value = {"org.apache.sling.api.resource.Resource", "com.day.cq.dam.api.Asset"}),
        @Property(
                name = "adapters",
                value = {"com.dalverix.aem.connector.automation.impl.related.TranslatableNode"})
})
public class TranslationNodeAdapterFactory implements AdapterFactory {

    @Override
    public <A> A getAdapter(@Nonnull Object adaptable, @Nonnull Class<A> type) {
        if (adaptable instanceof Resource) {
            Resource resource = (Resource) adaptable;

            Node node = resource.adaptTo(Node.class);

            if (node == null) {
                return null;
            }

            // The requested type is cast unchecked; the adapters property declares
            // TranslatableNode as the only target, so the cast holds for requests Sling routes
            // here.
            return type.cast(TranslatableNode.build(node));
        } else if (adaptable instanceof Asset) {
            Asset asset = (Asset) adaptable;

            Node node = asset.adaptTo(Node.class);

            if (node == null) {
                return null;
            }

            return type.cast(TranslatableNode.build(node));
        }

        return null;
    }
}
