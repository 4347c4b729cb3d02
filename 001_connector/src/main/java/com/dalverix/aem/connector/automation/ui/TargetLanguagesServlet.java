/*
 * Serves GET requests at a fixed Sling path by returning, as a JSON array, the target languages
 * the language provider reports for the request's payload path. The payload path comes from the
 * servlet utilities and is cut at the first semicolon before the lookup. Both collaborators are
 * OSGi references set through the bind and unbind methods below, so doGet relies on both being
 * bound.
 */
package com.dalverix.aem.connector.automation.ui;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SuppressWarnings({"ClassNamingConvention", "FieldCanBeLocal", "WeakerAccess", "UnusedDeclaration"})
@SlingServlet(paths = "/services/dalverix/target-languages", methods = "GET")
public class TargetLanguagesServlet extends SlingAllMethodsServlet {
    private static Gson GSON = new GsonBuilder().create();

    @Reference
    private LanguageDataSourceProvider languageDataSourceProvider;
    @Reference
    private ServletUtils servletUtils;

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
            throws IOException {
        ResourceResolver resolver = request.getResourceResolver();
        // Keeps only the text before the first semicolon, e.g. "/content/site/en;x" becomes
        // "/content/site/en"; a path with no semicolon is passed through whole.
        String pagePath = StringUtils.substringBefore(servletUtils.getPayloadPath(request), ";");
        Iterable<LanguageDataSourceProvider.TargetLanguage> languages = languageDataSourceProvider.getTargetLanguages(resolver, pagePath);
        // Encoding and content type are set before getWriter is called, since a writer obtained
        // earlier would not pick up the UTF-8 setting.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        // Copying the iterable into a list lets Gson write it as a JSON array.
        GSON.toJson(Lists.newArrayList(languages), response.getWriter());
    }

    protected void bindLanguageDataSourceProvider(LanguageDataSourceProvider languageDataSourceProvider) {
        this.languageDataSourceProvider = languageDataSourceProvider;
    }

    protected void unbindLanguageDataSourceProvider(LanguageDataSourceProvider languageDataSourceProvider) {
        // Clears the field only when the unbound instance is the current one, so a late unbind of
        // an old provider leaves a newer binding in place.
        if (this.languageDataSourceProvider == languageDataSourceProvider) {
            this.languageDataSourceProvider = null;
        }
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }
}
