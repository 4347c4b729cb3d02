/*
 * Runs the machine translation method check on every path resolved from the request payload. A
 * blank payload is answered with 404 before any check runs. The paths are checked one at a time,
 * and the first DalverixException ends the request with a 400 that carries its message.
 */
package com.dalverix.aem.connector.automation.ui.validator.provider;

import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = {Servlet.class},
        property = { "sling.servlet.paths=/services/dalverix/machine/translation/method/validator" })
public class MachineTranslationMethodValidatorServlet extends DalverixBaseServlet {
    // This is the public error text sent with the 404 when the request has no payload path.
    public static final String NO_RESOURCE_ERROR_MESSAGE = "There is no resource";

    @Reference
    private MachineTranslationMethodValidator machineTranslationMethodValidator;

    @Override
    protected void doGetInternal(@Nonnull final SlingHttpServletRequest request,
                                 @Nonnull final SlingHttpServletResponse response,
                                 @Nonnull final ResourceResolver resourceResolver) throws ServletException, IOException {
        final String payloadPath = servletUtils.getPayloadPath(request);
        // isBlank treats null, empty and whitespace-only payloads alike, so all three get the 404.
        if (StringUtils.isBlank(payloadPath)) {
            servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_NOT_FOUND, NO_RESOURCE_ERROR_MESSAGE);
            return;
        }

        try {
            // The try block wraps the whole loop, so the first failing path stops it: paths after
            // that one are never checked, and the response holds only that path's message.
            for (final String path : resolvePayloadPaths(request, payloadPath)) {
                machineTranslationMethodValidator.validate(path, resourceResolver);
            }
        } catch (DalverixException e) {
            servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }


}
