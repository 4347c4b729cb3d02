/*
 * Debug GET endpoint that lists the existing language copies of a page, each with its language
 * code and the value getCqLanguage returns for its resource. The page language-copy manager
 * supplies the copies, which are filtered to those that exist and turned into path-and-code
 * records. Each record is then filled in with the cqLanguage value for the resource at its path.
 * The list is written as a JSON array with Gson. The class extends SlingAllMethodsServlet
 * directly, so it carries its own parameter and JSON helpers and uses the resolver bound to the
 * request.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.day.cq.wcm.api.LanguageManager;
import com.google.gson.Gson;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(paths = {"/services/dalverix/debug/page-cq-language"})
public class CqPageLanguageServlet extends SlingAllMethodsServlet {
    @Reference
    private ResourceResolverFactory resourceResolverFactory;
    @Reference
    private PageLanguageCopyManager languageCopyManager;
    @Reference
    private LanguageManager languageManager;

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        try {
            // This call sits inside the try, so a missing path parameter is answered with a 400 by
            // the catch below.
            String path = getMandatoryParameter(request, "path", "Mandatory \"path\" parameter is missing");
            Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, path);
            List<LanguageCopyInfo> languageCopyInfoList = StreamSupport.stream(languageCopies.spliterator(), false)
                    .filter(LanguageCopyManager.LanguageCopy::exists)
                    .map(copy -> new LanguageCopyInfo(copy.getPath(), copy.getLanguage().getCode()))
                    .collect(Collectors.toList());
            // A second pass fills in cqLanguage after the list is built, which is why the record
            // has a setter for that field.
            languageCopyInfoList.forEach(languageCopyInfo -> {
                Resource resource = resourceResolver.getResource(languageCopyInfo.getPath());
                String cqLanguage = languageCopyManager.getCqLanguage(resource);
                languageCopyInfo.setCqLanguage(cqLanguage);
            });
            writeJson(response, languageCopyInfoList);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // JSON record for one copy, written by Gson from its fields path, language and cqLanguage.
    // Gson skips null fields by default, so cqLanguage is left out when it was never set or came
    // back null.
    static class LanguageCopyInfo {
        private final String path;
        private final String language;
        private String cqLanguage;

        public LanguageCopyInfo(String path, String language) {
            this.path = path;
            this.language = language;
        }

        public String getLanguage() {
            return language;
        }

        public String getPath() {
            return path;
        }

        public String getCqLanguage() {
            return cqLanguage;
        }

        public void setCqLanguage(String cqLanguage) {
            this.cqLanguage = cqLanguage;
        }
    }

    private static String getMandatoryParameter(@Nonnull SlingHttpServletRequest request, String name, String errorMessage) {
        String value = request.getParameter(name);
        // isEmpty rejects null and "" but lets a whitespace-only value such as " " through, unlike
        // the isBlank check used in the sync servlet.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(errorMessage);
        }
        return value;
    }

    private static void writeJson(@Nonnull SlingHttpServletResponse response, @Nonnull Object data) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        // Gson serializes the object by its fields straight into the response writer, and a new
        // Gson instance is created on every call.
        new Gson().toJson(data, response.getWriter());
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    // Clears the reference only when the unbound service is the one held, so a newer binding is
    // kept.
    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindLanguageCopyManager(PageLanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    protected void unbindLanguageCopyManager(PageLanguageCopyManager languageCopyManager) {
        if (this.languageCopyManager == languageCopyManager) {
            this.languageCopyManager = null;
        }
    }

    protected void bindLanguageManager(LanguageManager languageManager) {
        this.languageManager = languageManager;
    }

    protected void unbindLanguageManager(LanguageManager languageManager) {
        if (this.languageManager == languageManager) {
            this.languageManager = null;
        }
    }
}
