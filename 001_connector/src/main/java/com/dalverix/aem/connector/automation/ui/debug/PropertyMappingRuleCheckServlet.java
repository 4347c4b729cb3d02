/*
 * Looks up the property-mapping rule that applies to a content path, a property name and an
 * optional property value, and writes that rule as JSON. The mapping service is injected through
 * the bind and unbind methods. Any exception from the lookup or from writing becomes a 400 that
 * carries its message.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingService;
import com.dalverix.aem.connector.automation.impl.property.mapping.data.PropertyMappingRule;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = { "/services/dalverix/debug/property-mapping/rule/check" })
public class PropertyMappingRuleCheckServlet extends DalverixBaseServlet {

    @Reference
    private PropertyMappingService propertyMappingService;

    @Override
    protected void doGetInternal(@Nonnull final SlingHttpServletRequest request,
                                 @Nonnull final SlingHttpServletResponse response,
                                 @Nonnull final ResourceResolver resourceResolver)
            throws ServletException, IOException {

        final String path = getMandatoryParameter(request, "path", "Mandatory \"path\" parameter is missing");
        final String propertyName = getMandatoryParameter(request, "propertyName", "Mandatory \"propertyName\" parameter is missing");
        // Optional: when the parameter is absent this is null, and it is passed to the lookup
        // unchanged.
        final String propertyValue = request.getParameter("propertyValue");

        try {
            // Path and property name are read before the try, so errors from reading them are not
            // handled by this catch.
            final PropertyMappingRule rule = propertyMappingService.getRuleByProperty(path, propertyName, propertyValue);
            writeJson(response, rule);
        } catch (final Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // Called by the component runtime; unbind clears the field only when the outgoing instance is
    // the one currently held.
    protected void bindPropertyMappingService(final PropertyMappingService propertyMappingService) {
        this.propertyMappingService = propertyMappingService;
    }

    protected void unbindPropertyMappingService(final PropertyMappingService propertyMappingService) {
        if (this.propertyMappingService == propertyMappingService) {
            this.propertyMappingService = null;
        }
    }

}
