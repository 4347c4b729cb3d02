package com.dalverix.aem.connector.automation.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalverix.aem.connector.automation.impl.visibility.TranslationButtonVisibilityService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static lombok.AccessLevel.PACKAGE;

/**
 * Calculates visibility for a number of asset paths using {@link TranslationButtonVisibilityService},
 * returning the result in JSON format.
 * <p>
 * The incoming HTTP request must have the paths specified in {@link TranslationButtonVisibilityServlet#PATH_PARAMETER}
 * request parameter (multiple times) . Other parameters are ignored. Only paths starting with {@code /} are supported.
 * <p>
 * Returns a JSON object with "restricted" (boolean) and "visible" keys, the latter containing an object with the same
 * paths as keys and boolean values, e.g:
 * <pre>
 * {
 *   "restricted": true,
 *   "visible": {
 *     "/content/dam/invalid": false,
 *     "/content/dam/test": true
 *   }
 * }
 * </pre>
 * <p>
 * The "restricted" key holds the value of {@link TranslationButtonVisibilityService#isRestricted}.
 */
@Component(
    service = Servlet.class,
    property = {
        "sling.servlet.methods=POST",
        "sling.servlet.paths=/services/dalverix/translation-button/visibility"
    }
)
public class TranslationButtonVisibilityServlet extends SlingAllMethodsServlet {
    static final String PATH_PARAMETER = "path";
    // Limits how many "path" values one request may carry. Exactly 1000 is accepted and 1001 is
    // rejected before any lookup.
    static final int MAX_PATHS = 1000;

    private static final Gson GSON = new GsonBuilder().create();

    @Reference
    private TranslationButtonVisibilityService translationButtonVisibilityService;

    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws IOException {
        String[] paths = request.getParameterValues(PATH_PARAMETER);
        // getParameterValues returns null when no "path" is sent. That case is not an error and is
        // handled below as an empty list.
        if (paths != null && paths.length > MAX_PATHS) {
            response.sendError(SC_BAD_REQUEST, "Too many paths, at most " + MAX_PATHS + " are accepted");
            return;
        }

        // Values not starting with "/" or containing CR or LF are dropped silently rather than
        // failing the request, so only the remaining paths reach the service.
        List<String> validPaths = (paths == null)
            ? Collections.emptyList()
            : Arrays.stream(paths)
                .filter(path -> StringUtils.startsWith(path, "/") && !StringUtils.containsAny(path, '\r', '\n'))
                .collect(Collectors.toList());
        Map<String, Boolean> visible = translationButtonVisibilityService.getVisibility(request.getResourceResolver(), validPaths);

        // The charset must be set before getWriter() is called, because the Servlet API ignores it
        // afterwards.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        GSON.toJson(
            VisibilityResponse.builder()
                .restricted(translationButtonVisibilityService.isRestricted())
                .visible(visible)
                .build(),
            response.getWriter()
        );
    }

    // Gson serializes these fields by name, so renaming them changes the "restricted" and
    // "visible" JSON keys that callers read.
    @Builder
    @Getter
    @AllArgsConstructor(access = PACKAGE)
    static class VisibilityResponse {
        boolean restricted;
        Map<String, Boolean> visible;
    }
}
