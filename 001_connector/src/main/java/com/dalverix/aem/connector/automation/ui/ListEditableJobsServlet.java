/*
 * Serves the job list for one page. It checks the path parameter and resolves it to a resource,
 * then finds the Dalverix config applied there and narrows it with the optional projectUid through
 * the resolver. A freshly created job client is asked for jobs in the three listed states, and the
 * result is sorted and written. The client is opened and closed within each request, so no
 * connection state is kept between calls. The three injected services live in fields that the bind
 * and unbind methods set and clear.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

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

/**
 * Lists Dalverix jobs in AWAITING_AUTHORIZATION, IN_PROGRESS or COMPLETED state for the cloud
 * config applied to the page named by "path", newest first, as JSON. A page with no Dalverix
 * config yields an empty list, not an error.
 */
@SlingServlet(paths = "/services/dalverix/jobs")
public class ListEditableJobsServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListEditableJobsServlet.class);

    @Reference
    private JobApiClientFactory clientFactory;
    @Reference
    private CloudConfigLocator cloudConfigLocator;
    @Reference
    private CloudConfigResolver cloudConfigResolver;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                         @Nonnull SlingHttpServletResponse response,
                         @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        // A missing or empty path stops the request with 400 before any lookup is made.
        String path = request.getParameter("path");
        if (StringUtils.isEmpty(path)) {
            response.sendError(SlingHttpServletResponse.SC_BAD_REQUEST, "Mandatory path parameter is missing");
            return;
        }
        // Everything from the first semicolon on is dropped before resolving, so
        // "/content/site/en.html;x=1" resolves "/content/site/en.html". A path without a semicolon
        // is used whole.
        Resource resource = resourceResolver.resolve(StringUtils.substringBefore(path, ";"));
        if (ResourceUtil.isNonExistingResource(resource)) {
            response.sendError(SlingHttpServletResponse.SC_BAD_REQUEST, "Page can not be found");
            return;
        }
        // Optional; a null value is passed on unchanged to the config resolver.
        String projectUid = request.getParameter("projectUid");

        List<Job> jobs = loadJobsAvailableForResource(resource, projectUid);
        // Comparing o2 to o1 reverses the natural order, so a job created later sorts ahead of one
        // created earlier.
        List<Job> sortedJobs = jobs.stream().sorted(new Comparator<Job>() {
            @Override
            public int compare(Job o1, Job o2) {
                return o2.getCreatedDate().compareTo(o1.getCreatedDate());
            }
        }).collect(Collectors.toList());
        writeJson(response, sortedJobs);
    }

    /**
     * Returns an empty list when no Dalverix config applies to the resource. Any failure in
     * creating, using or closing the client is wrapped in ServletException.
     */
    private List<Job> loadJobsAvailableForResource(@Nonnull Resource resource, String projectUid) throws ServletException {
        DalverixCloudConfig cloudConfig = cloudConfigLocator.getCloudConfigAppliedOnResource(resource, DalverixCloudConfig.class);
        if (cloudConfig != null) {
            // The located config is replaced by the resolver's result for this resource and
            // projectUid, and that result is what the client is built from.
            cloudConfig = cloudConfigResolver.getConfigByResource(cloudConfig, resource, projectUid);
            // Try-with-resources closes the client even when listing fails, and a failure in close
            // is also caught below.
            try (JobApiClient client = clientFactory.createClient(cloudConfig)) {
                return client.listJobsByState(
                        Arrays.asList(Job.State.AWAITING_AUTHORIZATION, Job.State.IN_PROGRESS, Job.State.COMPLETED));
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else {
            return Collections.emptyList();
        }
    }

    protected void bindClientFactory(JobApiClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    protected void unbindClientFactory(JobApiClientFactory clientFactory) {
        // Clears the field only when the departing service is the one currently held, so unbinding
        // an older instance after a newer one was bound keeps the newer one.
        if (this.clientFactory == clientFactory) {
            this.clientFactory = null;
        }
    }

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    protected void unbindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        if (this.cloudConfigLocator == cloudConfigLocator) {
            this.cloudConfigLocator = null;
        }
    }

    /**
     * Overrides a hook declared by the base servlet and stores the resolver in this class's own
     * field.
     */
    @Override
    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    @Override
    protected void unbindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        if (this.cloudConfigResolver == cloudConfigResolver) {
            this.cloudConfigResolver = null;
        }
    }
}
