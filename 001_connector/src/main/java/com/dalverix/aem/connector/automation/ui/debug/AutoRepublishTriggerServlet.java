/*
 * Runs one iteration of the injected auto-republish polling job on a separate thread when the GET
 * handler is called. It answers at once with 202 Accepted and a small JSON body and does not wait
 * for the run to finish.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.dalverix.aem.connector.automation.impl.republish.AutoRepublishPollingJob;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import static javax.servlet.http.HttpServletResponse.SC_ACCEPTED;

/**
 * Runs one iteration of the auto-republish polling job on demand.
 * <p>
 * GET /services/dalverix/debug/auto-republish-trigger
 * <p>
 * Returns HTTP 202 Accepted immediately and runs the job in a background daemon thread.
 */
@Component(
    service = Servlet.class,
    property = {"sling.servlet.paths=" + "/services/dalverix/debug/auto-republish-trigger"}
)
public class AutoRepublishTriggerServlet extends DalverixBaseServlet {

    @Reference
    private AutoRepublishPollingJob autoRepublishPollingJob;

    @Override
    protected void doGetInternal(
        @Nonnull SlingHttpServletRequest request,
        @Nonnull SlingHttpServletResponse response,
        @Nonnull ResourceResolver resourceResolver
    ) throws ServletException, IOException {

        // The job runs off the request thread, so the response goes back while it may still be
        // running; an exception thrown by runOnce stays in this worker thread and never reaches
        // the caller.
        Thread worker = new Thread(autoRepublishPollingJob::runOnce, "dalverix-auto-republish-debug-trigger");
        // As a daemon thread it does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();

        response.setStatus(SC_ACCEPTED);
        Map<String, String> body = Collections.singletonMap("status", "triggered");
        writeJson(response, body);
    }
}
