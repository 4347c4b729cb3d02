/*
 * Returns as JSON the custom fields that the provider assigns to the resource at the given path,
 * narrowed by an optional projectUid. The path is cut at the first semicolon and resolved. An
 * unknown resource yields 400, and a DalverixException from the provider is logged and rethrown as
 * ServletException.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.automation.impl.ProjectCustomFieldsProvider;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.CustomField;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/services/dalverix/project/custom-fields")
public class ProjectCustomFieldServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectCustomFieldServlet.class);

    @Reference
    private ProjectCustomFieldsProvider projectCustomFieldsProvider;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            String path = getMandatoryParameter(request, "path", "Mandatory path parameter is missing");
            // May be null; it is handed to the provider as is.
            String projectUid = request.getParameter("projectUid");

            // Drops everything from the first semicolon, so "/content/site/en.html;x=1" resolves
            // "/content/site/en.html".
            path = StringUtils.substringBefore(path, ";");
            Resource resource = resourceResolver.resolve(path);
            if (ResourceUtil.isNonExistingResource(resource)) {
                // Turned into a 400 with this message by the catch below.
                throw new IllegalArgumentException(String.format("Resource '%s' can not be found", path));
            }
            List<CustomField> customFields = projectCustomFieldsProvider.getAssignedCustomFields(resource, projectUid);

            writeJson(response, customFields);
        } catch (IllegalArgumentException e) {
            // Uses sendError directly rather than the error-details helper. It covers any
            // IllegalArgumentException from the try, including one from the provider.
            response.sendError(SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (DalverixException e) {
            LOGGER.error("Failed to load project custom fields:", e);
            throw new ServletException(e);
        }
    }

    protected void bindProjectCustomFieldsProvider(ProjectCustomFieldsProvider projectCustomFieldsProvider) {
        this.projectCustomFieldsProvider = projectCustomFieldsProvider;
    }

    /**
     * Clears the field only if the departing provider is the one held, so a newer binding is kept.
     */
    protected void unbindProjectCustomFieldsProvider(ProjectCustomFieldsProvider projectCustomFieldsProvider) {
        if (this.projectCustomFieldsProvider == projectCustomFieldsProvider) {
            this.projectCustomFieldsProvider = null;
        }
    }
}
