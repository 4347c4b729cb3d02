/*
 * Puts the project id of the request's Dalverix cloud config into the SLF4J MDC under projectId,
 * so log lines written while the request is handled can carry it. The key is removed once the rest
 * of the filter chain returns. A failed lookup never blocks the request: it is logged together
 * with the request parameters, and the chain still runs.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingFilter;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.request.RequestParameterMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Applies only to request paths under /services/dalverix/ that begin with jobs, job, cloud or
 * target.
 */
@SlingFilter(order = Integer.MAX_VALUE)
@Property(
        name = "sling.filter.pattern",
        value = "/services/dalverix/(jobs|job|cloud|target).*",
        propertyPrivate = true
)
public class DalverixMDCFilter implements javax.servlet.Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixMDCFilter.class);
    private static final String PROJECT_ID = "projectId";
    @Reference
    private ServletUtils servletUtils;
    public void init(FilterConfig filterConfig) {
        LOGGER.debug("Initializing DalverixMDCFilter");
    }

    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // The cast assumes a Sling request, which is what a Sling filter receives.
        SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
        try {
            try{
                insertIntoMDC(slingRequest);
            } catch (Exception e){
                LOGGER.warn("Can't init MDC for request {}", dumpParameterMap(slingRequest.getRequestParameterMap()), e);
            }
            chain.doFilter(request, response);
        } finally {
            // In finally so the key is removed even when the chain throws. A request thread may be
            // reused, and a leftover value would tag the next request's logs.
            clearMDC();
        }
    }

    private void clearMDC(){
        MDC.remove(PROJECT_ID);
    }
    private void insertIntoMDC(SlingHttpServletRequest request) throws DalverixException {
        // Looks up the config from the request itself, not from a page path. When no config is
        // found, no key is set.
        DalverixCloudConfig cloudConfig = servletUtils.getCloudConfigByPagePath(request, request.getResourceResolver(), DalverixCloudConfig.class);
        if (cloudConfig != null){
            MDC.put(PROJECT_ID, cloudConfig.getProjectId());
        }
    }

    public void destroy() {
    }

    /**
     * Formats the parameters for the warning: a with value x and b with values y and z print as [a
     * = ["x"], b = ["y", "z"]].
     */
    private String dumpParameterMap(RequestParameterMap requestParameterMap) {
        return requestParameterMap
                .entrySet().stream()
                .map(e -> e.getKey() + " = " + Arrays.stream(e.getValue()).map(v -> "\"" + v.getString() + "\"").collect(Collectors.joining(", ", "[", "]")))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    /**
     * Clears the reference only when the leaving instance is the bound one.
     */
    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }
}
