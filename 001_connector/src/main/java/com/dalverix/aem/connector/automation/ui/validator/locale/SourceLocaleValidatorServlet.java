/*
 * Serves GET requests that check two things: every path in a ';'-separated payload has a source
 * language mapped in its Dalverix config, and all paths share one source language. For each path
 * it looks up the page's Dalverix config and lets the resolver pick the config for that path and
 * the optional projectUid parameter. It then asks the source locale validator for the AEM language
 * code. The first path's code is the reference, and the first differing code ends the request with
 * a 400 naming both paths. A DalverixException from any step also becomes a 400, and success
 * writes nothing.
 */
package com.dalverix.aem.connector.automation.ui.validator.locale;

import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

@SlingServlet(paths = "/services/dalverix/source/locale/validator")
public class SourceLocaleValidatorServlet extends DalverixBaseServlet {
    @Reference
    private SourceLocaleValidator sourceLocaleValidator;
    @Reference
    private ServletUtils servletUtils;
    @Reference
    private CloudConfigResolver cloudConfigResolver;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest slingHttpServletRequest, @Nonnull SlingHttpServletResponse slingHttpServletResponse, @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            String payloads = servletUtils.getPayloadPath(slingHttpServletRequest);
            String projectUid = slingHttpServletRequest.getParameter("projectUid");
            String firstSourceLocale = null;
            String firstPath = null;
            // The split drops empty entries, so "/content/a;;/content/b" checks two paths, in
            // request order.
            for (String payload : StringUtils.split(payloads, ";")) {
                DalverixCloudConfig sourceCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, payload, DalverixCloudConfig.class);
                // Stops at the first path without a Dalverix config and writes no error for it.
                if (sourceCloudConfig == null) {
                    return;
                }
                // The resolved config replaces the page's config, so its language mapping is the
                // one the source check uses.
                sourceCloudConfig = cloudConfigResolver.getConfigByPath(sourceCloudConfig, resourceResolver, payload, projectUid);
                String sourceLocale = sourceLocaleValidator.validate(resourceResolver, sourceCloudConfig, payload);
                // Only the first locale is stored, and later ones are compared to it ignoring
                // case, so "en_US" and "en_us" match.
                if (StringUtils.isBlank(firstSourceLocale)) {
                    firstSourceLocale = sourceLocale;
                    firstPath = payload;
                } else if (!StringUtils.equalsIgnoreCase(sourceLocale, firstSourceLocale)) {
                    // Example: locales "en" for /content/site/en/a and "de" for /content/site/de/b
                    // give "Different source locales: /content/site/en/a, /content/site/de/b".
                    servletUtils.addErrorDetails(slingHttpServletResponse, SlingHttpServletResponse.SC_BAD_REQUEST, String.format("Different source locales: %s, %s", firstPath, payload));
                    return;
                }
            }
        } catch (DalverixException e) {
            // Checking stops at the path that threw, and later paths are not examined.
            servletUtils.addErrorDetails(slingHttpServletResponse, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Injection hooks follow; each unbind clears its field only if it still holds the instance
     * being removed.
     */
    protected void bindSourceLocaleValidator(SourceLocaleValidator sourceLocaleValidator) {
        this.sourceLocaleValidator = sourceLocaleValidator;
    }

    protected void unbindSourceLocaleValidator(SourceLocaleValidator sourceLocaleValidator) {
        if (this.sourceLocaleValidator == sourceLocaleValidator) {
            this.sourceLocaleValidator = null;
        }
    }

    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @Override
    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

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
