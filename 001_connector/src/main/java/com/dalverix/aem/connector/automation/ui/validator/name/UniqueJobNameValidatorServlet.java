/*
 * Answers GET requests by checking a job name against a project's cloud config and reporting any
 * problem as HTTP 400 with a message. The config is found from the page path in the payload, then
 * narrowed by the resolver to the requested project. It is passed with the name and uid to the
 * injected UniqueJobNameValidator. A request that passes leaves the response untouched.
 */
package com.dalverix.aem.connector.automation.ui.validator.name;

import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SuppressWarnings("serial")
@SlingServlet(paths = "/services/dalverix/jobs/name/validator")
public class UniqueJobNameValidatorServlet extends DalverixBaseServlet {

    /**
     * Format whose single placeholder takes the requested projectUid.
     */
    public static final String NO_CONFIG_FOR_PROJECT = "There is no configuration for project \"%s\"";

    @Reference
    private UniqueJobNameValidator uniqueJobNameValidator;

    @Reference
    private ServletUtils servletUtils;

    @Reference
    private CloudConfigResolver cloudConfigResolver;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest servletRequest,
                                 @Nonnull SlingHttpServletResponse servletResponse,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        // input
        String jobName = StringUtils.defaultIfEmpty(servletRequest.getParameter("jobName"), null);
        // Empty parameters become null, as for jobName above, so the validator sees absent and
        // empty values alike.
        String jobUid = StringUtils.defaultIfEmpty(servletRequest.getParameter("jobUid"), null);
        String projectUid = servletRequest.getParameter("projectUid");
        try {
            String path = servletUtils.getPayloadPath(servletRequest);
            // Only the first entry of a semicolon-separated payload is used: "a;b" gives "a".
            path = StringUtils.substringBefore(path, ";");
            DalverixCloudConfig cloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, DalverixCloudConfig.class);
            // Without a config for the page, the request ends with no error written and no
            // validation.
            if (cloudConfig == null) {
                return;
            }
            // The resolver receives the projectUid so it can return the config for that project
            // rather than the page's default.
            cloudConfig = cloudConfigResolver.getConfigByPath(cloudConfig, resourceResolver, path, projectUid);
            // Project ids are compared ignoring case, and a blank projectUid skips this check
            // entirely.
            if (StringUtils.isNotBlank(projectUid) && !StringUtils.equalsIgnoreCase(cloudConfig.getProjectId(), projectUid)) {
                servletUtils.addErrorDetails(servletResponse, HttpServletResponse.SC_BAD_REQUEST, String.format(NO_CONFIG_FOR_PROJECT, projectUid));
                return;
            }

            // Validator failures arrive as DalverixException, and the catch below passes their
            // message to addErrorDetails with status 400.
            uniqueJobNameValidator.validate(jobName, cloudConfig, jobUid);
        } catch (DalverixException e) {
            servletUtils.addErrorDetails(servletResponse, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    protected void bindUniqueJobNameValidator(final UniqueJobNameValidator uniqueJobNameValidator) {
        this.uniqueJobNameValidator = uniqueJobNameValidator;
    }

    @SuppressWarnings("unused")
    protected void unbindUniqueJobNameValidator(final UniqueJobNameValidator uniqueJobNameValidator) {
        // The field is cleared only when the departing service is the one held, so a replacement
        // bound first is kept.
        if (this.uniqueJobNameValidator == uniqueJobNameValidator) {
            this.uniqueJobNameValidator = null;
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @SuppressWarnings("unused")
    @Override
    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    @SuppressWarnings("unused")
    @Override
    protected void unbindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        if (this.cloudConfigResolver == cloudConfigResolver) {
            this.cloudConfigResolver = null;
        }
    }
}
