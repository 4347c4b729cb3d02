/*
 * Serves a GET callback that starts a sync for one translated file. The request needs non-blank
 * fileUri and locale parameters and must pass the callback validator, and only then is fileUri
 * handed to the sync job handler. On success the servlet writes the plain-text body SUCCESS. A
 * missing parameter, a failed signature check or a DalverixException from the handler each end in
 * a 400 with a message.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.automation.ui.validator.callback.DalverixCallbackValidator;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.sync.SyncTranslationJobHandler;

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

@SlingServlet(paths = {SyncTranslationServlet.SERVICES_DALVERIX_SYNC_TRANSLATION_ENDPOINT})
public class SyncTranslationServlet extends DalverixBaseServlet {
    // The servlet is registered at this path through the annotation above, and other code can
    // reference the constant.
    public static final String SERVICES_DALVERIX_SYNC_TRANSLATION_ENDPOINT = "/services/dalverix/sync-translation";

    public static final String FILE_URI_PARAM = "fileUri";
    public static final String LOCALE_PARAM = "locale";

    @Reference
    private SyncTranslationJobHandler syncTranslationJobHandler;
    @Reference
    private DalverixCallbackValidator callbackValidator;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {

        String fileUri = request.getParameter(FILE_URI_PARAM);
        String locale = request.getParameter(LOCALE_PARAM);

        // isBlank treats null, empty and whitespace-only values alike, so a request with "locale=
        // " is rejected the same way as one with no locale at all.
        if (StringUtils.isBlank(fileUri) || StringUtils.isBlank(locale)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Mandatory parameter must be specified.");
            return;
        }

        // The signature check runs after the parameter check, so a request that lacks parameters
        // gets the parameter message even when its signature is also bad.
        if (!callbackValidator.isSignatureMissedOrValid(request)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Signature validation failed.");
            return;
        }

        try {
            // The handler runs before anything is written to the response, so if it throws,
            // sendError can still set the status and message.
            syncTranslationJobHandler.syncTranslationObject(fileUri);

            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.getWriter().print("SUCCESS");
        } catch (DalverixException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }


    protected void bindSyncTranslationJobHandler(SyncTranslationJobHandler syncTranslationJobHandler) {
        this.syncTranslationJobHandler = syncTranslationJobHandler;
    }

    // Clears the field only if the departing service is the one currently held, so an unbind that
    // arrives after a replacement was bound leaves the new service in place.
    protected void unbindSyncTranslationJobHandler(SyncTranslationJobHandler syncTranslationJobHandler) {
        if (this.syncTranslationJobHandler == syncTranslationJobHandler) {
            this.syncTranslationJobHandler = null;
        }
    }

    protected void bindCallbackValidator(DalverixCallbackValidator callbackValidator) {
        this.callbackValidator = callbackValidator;
    }

    protected void unbindCallbackValidator(DalverixCallbackValidator callbackValidator) {
        if (this.callbackValidator == callbackValidator) {
            this.callbackValidator = null;
        }
    }
}
