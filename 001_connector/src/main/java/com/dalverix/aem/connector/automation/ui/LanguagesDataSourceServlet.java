/*
 * Granite UI data source for the languages resource type. It takes the payload path from the
 * request and asks LanguageDataSourceProvider for the target languages and their resources. It
 * keeps only the entries whose text or value contains the query, sorts them by text and cuts out
 * one page using the offset and limit. The result goes into a request attribute instead of the
 * response body, for the rendering component to read.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Data source listing the target languages available for the payload resource, filtered by the optional query.
 */
@SlingServlet(resourceTypes = "dalverix-connector/ui/data-sources/languages")
@Property(name = "service.ranking", intValue = 1) // answers before LanguagesDataSourceProvider, registered on the same resource type
public class LanguagesDataSourceServlet extends DalverixBaseServlet {

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        String pagePath = servletUtils.getPayloadPath(request);
        Iterable<Resource> resources = Collections.emptyList();
        // With two or more selectors, the first is the offset and the second the limit. For
        // example, selectors ["20","10"] skip 20 entries and return 10. With fewer than two, the
        // defaults of 0 and 100 apply. A non-numeric selector makes parseInt throw
        // NumberFormatException.
        final String[] selectors = request.getRequestPathInfo().getSelectors(); // available if there's a pagination request
        String query = request.getParameter("query");
        int offset = 0;
        int limit = 100;

        if (selectors.length > 1) {
            offset = Integer.parseInt(selectors[0]);
            limit = Integer.parseInt(selectors[1]);
        }

        // A blank payload path, or one with no resource behind it, leaves the list empty. An empty
        // data source is still set.
        if (StringUtils.isNotBlank(pagePath) && resourceResolver.getResource(pagePath) != null) {
            Iterable<LanguageDataSourceProvider.TargetLanguage> targetLanguages = languageDataSourceProvider.getTargetLanguages(resourceResolver, pagePath);
            resources = languageDataSourceProvider.getTargetLanguageResources(request.getResourceResolver(), targetLanguages);
        }
        // A blank query keeps every entry. Otherwise the match is case-insensitive on text or
        // value, so query "DE" keeps an entry with value "de". The list is sorted before skip and
        // limit, so each page is cut from a stable order.
        resources = StreamSupport.stream(resources.spliterator(), false)
                .filter(resource -> StringUtils.isBlank(query)
                        || StringUtils.containsIgnoreCase(resource.getValueMap().get("text", String.class), query)
                        || StringUtils.containsIgnoreCase(resource.getValueMap().get("value", String.class), query))
                .sorted(Comparator.comparing(resource -> resource.getValueMap().get("text", String.class)))
                .skip(offset).limit(limit)
                .collect(Collectors.toList());

        // Granite UI components look up the data source under this attribute name.
        request.setAttribute(DataSource.class.getName(), new SimpleDataSource(resources.iterator()));
    }

    //************************************* Dependencies *********************************************

    /**
     * {@link LanguageDataSourceProvider} instance.
     */
    @Reference
    private LanguageDataSourceProvider languageDataSourceProvider;

    /**
     * {@link ServletUtils} instance to deal with payload parameters.
     */
    @Reference
    private ServletUtils servletUtils;

    /**
     * @param languageDataSourceProvider Invoked by SCR, never call directly.
     */
    protected void bindLanguageDataSourceProvider(LanguageDataSourceProvider languageDataSourceProvider) {
        this.languageDataSourceProvider = languageDataSourceProvider;
    }

    /**
     * @param provider Invoked by SCR, never call directly.
     */
    protected void unbindLanguageDataSourceProvider(LanguageDataSourceProvider provider) {
        // The reference is cleared only if the departing provider is the one held.
        if (this.languageDataSourceProvider == provider) {
            this.languageDataSourceProvider = null;
        }
    }

    /**
     * Overrides the base-class hook so this class keeps its own ServletUtils, which doGetInternal
     * uses to read the payload path.
     */
    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @Override
    protected void unbindServletUtils(ServletUtils utils) {
        if (servletUtils == utils) {
            servletUtils = null;
        }
    }
}
