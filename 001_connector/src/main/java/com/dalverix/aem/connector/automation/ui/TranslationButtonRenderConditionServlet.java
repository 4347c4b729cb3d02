package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.ui.components.rendercondition.RenderCondition;
import com.adobe.granite.ui.components.rendercondition.SimpleRenderCondition;
import com.dalverix.aem.connector.automation.impl.visibility.TranslationButtonVisibilityService;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Controls whether one of the modified Publish/Translate buttons should be visible for a given asset
 * (looked up by its path).
 * <p>
 * The idea is to fetch the visibility data for all assets shown on the page in a single request and then use it
 * to hide the buttons one by one (see {@link TranslationButtonVisibilityService#getVisibility} and
 * {@link TranslationButtonVisibilityServlet}).
 */
@Component(
    service = Servlet.class,
    property = "sling.servlet.resourceTypes=" + TranslationButtonRenderConditionServlet.RESOURCE_TYPE
)
public class TranslationButtonRenderConditionServlet extends SlingSafeMethodsServlet {
    static final String RESOURCE_TYPE = "dalverix-connector/renderconditions/translation-button";

    @Reference
    private TranslationButtonVisibilityService translationButtonVisibilityService;

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) {
        // Granite UI reads the render condition from the request attribute keyed by the
        // RenderCondition class name. This servlet writes no response body; its only output is
        // that attribute.
        request.setAttribute(RenderCondition.class.getName(), new SimpleRenderCondition(isVisible(request)));
    }

    private boolean isVisible(SlingHttpServletRequest request) {
        // When visibility is unrestricted, every button is shown and the suffix is never read.
        if (!translationButtonVisibilityService.isRestricted()) {
            return true;
        }

        // The asset path comes from the suffix with a trailing ".html" removed, so
        // "/content/dam/a.jpg.html" becomes "/content/dam/a.jpg". A missing suffix stays null and
        // hides the button.
        String path = StringUtils.removeEnd(request.getRequestPathInfo().getSuffix(), ".html");
        if (StringUtils.isBlank(path)) {
            return false;
        }

        // A single path goes through the batch lookup, and its own entry is read back.
        return translationButtonVisibilityService
            .getVisibility(request.getResourceResolver(), Collections.singletonList(path))
            .get(path);
    }
}
