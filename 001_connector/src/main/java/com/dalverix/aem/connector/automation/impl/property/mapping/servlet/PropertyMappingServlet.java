/*
 * Sling servlet at a fixed path that reads and writes property mapping contexts as JSON through
 * the injected mapping service. GET takes a :context parameter and returns that context's rules
 * with inheritance applied, or an empty object when there are none. POST reads a JSON context from
 * the data parameter and stores it. A missing or malformed context gives 400, and service failures
 * give 500.
 */
package com.dalverix.aem.connector.automation.impl.property.mapping.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingException;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingService;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingContext;
import com.dalverix.aem.connector.automation.impl.property.mapping.service.DalverixPropertyMappingService;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods = {"POST", "GET"},
    paths = "/services/dalverix/property-mappings")
public class PropertyMappingServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixPropertyMappingService.class);

    // One Gson instance with default settings serves both handlers, for writing and for reading
    // PropertyMappingContext.
    private static final Gson GSON = new GsonBuilder().create();

    @Reference
    private PropertyMappingService propertyMappingService;


    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {

            String rawContext = request.getParameter(":context");
            String context;
            try {
                // The parameter is URL-decoded once more here; a malformed escape makes URLDecoder
                // throw IllegalArgumentException, which is treated like a missing parameter, e.g.
                // "%2Fcontent" becomes "/content" while "%zz" leads to 400.
                context = rawContext == null ? null : URLDecoder.decode(rawContext, "UTF-8");
            } catch (IllegalArgumentException e) {
                context = null;
            }
            if (context == null) {
                LOGGER.warn("Missing or malformed :context parameter");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            Optional<PropertyMappingContext> mappingContext =
                propertyMappingService.getContextRulesRespectInheritance(context);

            // An absent context is not an error: the client still gets 200, with body "{}" in
            // place of the serialized rules.
            if (mappingContext.isPresent()) {
                String responseBody = GSON.toJson(mappingContext.get());
                response.setContentType("application/json");
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().print(responseBody);
            } else {
                LOGGER.warn("There is no property mappings yet");
                response.getWriter().print("{}");
                response.setContentType("application/json");
                response.setStatus(HttpServletResponse.SC_OK);
            }

        } catch (PropertyMappingException e) {
            // Only service failures reach here; the response has status 500 and no body.
            LOGGER.error("Couldn't response property mappings", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        try {
            String data = request.getParameter("data");
            // data carries the whole context as JSON; malformed JSON makes Gson throw, and the
            // generic catch below turns that into 500.
            PropertyMappingContext mappingContext = GSON.fromJson(data, PropertyMappingContext.class);

            propertyMappingService.updateContext(mappingContext);

            response.setStatus(HttpServletResponse.SC_OK);

        } catch (PropertyMappingException e) {
            LOGGER.error("Couldn't updateMappings property mappings", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            LOGGER.error("Internal error for updating property mappings", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    protected void bindPropertyMappingService(
        final PropertyMappingService propertyMappingService) {

        this.propertyMappingService = propertyMappingService;
    }

    protected void unbindPropertyMappingService(
        final PropertyMappingService service) {

        // Cleared only if the departing service is the one held, so a newer binding survives the
        // unbinding of an older one.
        if (propertyMappingService == service) {
            propertyMappingService = null;
        }
    }
}
