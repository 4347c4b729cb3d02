/*
 * Rejects a page path whose descendant pages resolve to a different cloud configuration than the
 * page itself. A JCR-SQL2 query, run in a service session, finds descendant page content nodes
 * that carry a cq:conf property. Each owning page's configuration is resolved through the injected
 * servlet utilities and compared by path with the starting page's configuration. All differing
 * pages are collected, joined with ";" and reported in one exception. Paths under the forms root
 * are not checked.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.LinkedList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class CloudConfigChildPageValidatorImpl implements CloudConfigChildPageValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudConfigChildPageValidatorImpl.class);

    private static final String QUERY_STRING_TEMPLATE = "SELECT * FROM [cq:PageContent] as s " +
                                                        "WHERE ISDESCENDANTNODE(s,'%s') " +
                                                        "AND [cq:conf] IS NOT NULL";
    /**
     * Matched as a case-insensitive prefix, so "/content/formsX" is skipped too.
     */
    private static final String FORMS_ROOT_FOLDER = "/content/forms";

    @Reference
    private SlingRepository repository;

    @Reference
    protected ServletUtils servletUtils;

    @Override
    public void validate(ResourceResolver resourceResolver, String path) throws DalverixException {
        if (StringUtils.startsWithIgnoreCase(path, FORMS_ROOT_FOLDER)) {
            return;
        }
        try {
            // Service login with no subservice name and the default workspace; the finally block
            // below always logs this session out.
            Session session = repository.loginService(null, null);
            try {
                // single quotes are doubled so the path stays a string literal in JCR-SQL2
                String queryString = String.format(QUERY_STRING_TEMPLATE, StringUtils.replace(path, "'", "''"));
                Query query = session.getWorkspace().getQueryManager().createQuery(queryString, "JCR-SQL2");
                List<String> subpagesWithCustomConfig = new LinkedList<>();

                // May be null when the page has no configuration; then every child that resolves
                // to one is flagged.
                DalverixCloudConfig baseCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, DalverixCloudConfig.class);
                NodeIterator nodes = query.execute().getNodes();

                while (nodes.hasNext()) {
                    Node node = nodes.nextNode();
                    // Query rows are content nodes, so "/content/site/a/jcr:content" becomes the
                    // page path "/content/site/a".
                    String childPagePath = StringUtils.removeEnd(node.getPath(), "/jcr:content");
                    DalverixCloudConfig customConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, childPagePath, DalverixCloudConfig.class);
                    // A child is flagged only when it resolves to a configuration whose path
                    // differs from the base one; children resolving to the same configuration are
                    // accepted.
                    if (customConfig != null && (baseCloudConfig == null || !StringUtils.equals(baseCloudConfig.getPath(), customConfig.getPath()))) {
                        subpagesWithCustomConfig.add(childPagePath);
                    }
                }
                if (subpagesWithCustomConfig.size() > 0) {
                    String subpages = String.join(";", subpagesWithCustomConfig);
                    LOGGER.warn(String.format("Sub pages of page %s with overridden Cloud Config: %s", path, subpages));
                    // One exception lists every offending sub-page rather than only the first
                    // found.
                    throw new DalverixException(String.format(
                            "Sub-pages \"%s\" in this submission are part of a different cloud configuration than current page." +
                                    " Please review the sub-pages of \"%s\" to make sure they are not part of another cloud configuration as the current page you submitting are from.",
                            subpages, path));
                }
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to resolve page path", e);
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    /**
     * Clears the field only if it still holds the instance being removed, so a late unbind cannot
     * drop a newer binding.
     */
    protected void unbindServletUtils(ServletUtils utils) {
        if (this.servletUtils == utils) {
            this.servletUtils = null;
        }
    }
}
