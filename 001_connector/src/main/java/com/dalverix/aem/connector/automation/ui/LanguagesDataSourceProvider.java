/*
 * Builds a Granite UI data source that lists the language copies of a page, for the resource type
 * in the servlet annotation. The page path comes from the request suffix, and LanguageCopyManager
 * looks up that page's copies. Each copy becomes a synthetic resource whose value is the language
 * code and whose text is the display name. The result is stored as a request attribute rather than
 * written to the response. The bind and unbind methods set and clear the manager reference.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;
import com.adobe.granite.ui.components.ds.ValueMapResource;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceMetadata;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.api.wrappers.ValueMapDecorator;

@SuppressWarnings("serial")
@SlingServlet(
        resourceTypes="dalverix-connector/ui/data-sources/languages"
)
public class LanguagesDataSourceProvider extends SlingAllMethodsServlet {

    @Reference
    private LanguageCopyManager languageCopyManager;

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) 
            throws ServletException, IOException {

        ResourceResolver resolver = request.getResourceResolver();
        // A suffix such as /content/site/en/page.html becomes /content/site/en/page, and a suffix
        // without the .html ending is left unchanged.
        String pagePath = StringUtils.removeEnd(request.getRequestPathInfo().getSuffix(), ".html");
        Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resolver, pagePath);
        // The transform is lazy, so each resource is built only when the data source iterator
        // reaches it.
        FluentIterable<Resource> resources = FluentIterable.from(languageCopies).transform(toResource(resolver));
        // The including component reads the data source from this attribute under the DataSource
        // class name, and the response body stays empty.
        request.setAttribute(DataSource.class.getName(), new SimpleDataSource(resources.iterator()));
    }

    private static com.google.common.base.Function<LanguageCopyManager.LanguageCopy, Resource> toResource(final ResourceResolver resolver) {

        return new com.google.common.base.Function<LanguageCopyManager.LanguageCopy, Resource>() {
            @Override
            public Resource apply(LanguageCopyManager.LanguageCopy languageCopy) {

                ValueMap vm = new ValueMapDecorator(new HashMap<String, Object>());
                vm.put("value", languageCopy.getLanguage().getCode());
                vm.put("text", languageCopy.getLanguage().getDisplayName());
                // Each resource is an in-memory nt:unstructured resource with empty metadata,
                // holding only the value and text properties.
                return new ValueMapResource(resolver, new ResourceMetadata(), "nt:unstructured", vm);
            }
        };
    }

    protected void bindLanguageCopyManager(LanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    protected void unbindLanguageCopyManager(LanguageCopyManager languageCopyManager) {
        // The reference is cleared only when the instance being unbound is the one currently held,
        // so unbinding a replaced manager keeps the newer one.
        if (this.languageCopyManager == languageCopyManager) {
            this.languageCopyManager = null;
        }
    }
}
