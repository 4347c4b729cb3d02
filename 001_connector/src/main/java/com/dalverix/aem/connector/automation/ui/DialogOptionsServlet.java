/*
 * Answers GET requests with the dialog's default options. It reads the auto-authorize flag from
 * the facade and two flags from the dialog configuration, then builds an OptionsDefaults from them
 * and passes it to the inherited writeJson. An IllegalArgumentException is logged and reported to
 * the client as a 400 through ServletUtils. Any other exception is wrapped in a ServletException.
 * SCR sets and clears the three service references through the bind and unbind methods.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.core.impl.DalverixFacade;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the default option values for the Dalverix dialog as JSON at this fixed path.
 */
@SlingServlet(paths = "/services/dalverix/dialog-options")
public class DialogOptionsServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(DialogOptionsServlet.class);

    //************************************ Dependencies **********************************************

    /**
     * A facade instance to get AEM project defaults.
     */
    @Reference
    private DalverixFacade facade;

    /**
     * {@link ServletUtils} instance to report error details.
     */
    @Reference
    private ServletUtils servletUtils;

    /**
     * {@link DalverixDialogConfiguration} instance.
     */
    @Reference
    private DalverixDialogConfiguration dalverixDialogConfiguration;

    //************************************ DoGetInternal **********************************************

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        // The IllegalArgumentException branch comes first, so it gets a 400 with the exception
        // message instead of being rethrown by the general catch.
        try {
            // Builder fields start as false, so any option left unset here is sent as false. The
            // order of the setter calls does not matter.
            OptionsDefaults aemProjectDefaults = OptionsDefaults.builder()
                    .autoAuthorize(this.facade.autoAuthorize())
                    .pseudo(dalverixDialogConfiguration.isPseudoTranslationEnabledByDefault())
                    .validateTargetContentExistence(dalverixDialogConfiguration.isTargetContentExistenceValidationEnabled())
                    .build();
            // The response body is produced from this object by writeJson, which the base class
            // provides.
            writeJson(response, aemProjectDefaults);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Couldn't get option defaults", e);
            // The exception message is sent to the client as the error detail, so it should not
            // contain internal data.
            servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("General error on taking AEM project defaults", e);
            // Wrapping the failure leaves the error response to the servlet container.
            throw new ServletException(e);
        }
    }

    //************************************ OptionsDefaults **********************************************
    static class OptionsDefaults {
        boolean autoAuthorize;
        boolean validateTargetContentExistence;
        boolean pseudo;

        /**
         * The parameters are in the order autoAuthorize, validateTargetContentExistence, pseudo.
         * build() passes the builder fields by position, so the two lists must stay in the same
         * order.
         */
        OptionsDefaults(boolean autoAuthorize, boolean validateTargetContentExistence, boolean pseudo) {
            this.autoAuthorize = autoAuthorize;
            this.validateTargetContentExistence = validateTargetContentExistence;
            this.pseudo = pseudo;
        }

        public static OptionsDefaultsBuilder builder() {
            return new OptionsDefaultsBuilder();
        }

        public boolean isAutoAuthorize() {
            return autoAuthorize;
        }

        public boolean isValidateTargetContentExistence() {
            return validateTargetContentExistence;
        }

        public boolean isPseudo() {
            return pseudo;
        }

        /**
         * Each setter returns the same builder, which is what allows the chained calls in
         * doGetInternal.
         */
        public static class OptionsDefaultsBuilder {
            private boolean autoAuthorize;
            private boolean validateTargetContentExistence;
            private boolean pseudo;

            OptionsDefaultsBuilder() {
            }

            public OptionsDefaultsBuilder autoAuthorize(boolean autoAuthorize) {
                this.autoAuthorize = autoAuthorize;
                return this;
            }

            public OptionsDefaultsBuilder validateTargetContentExistence(boolean validateTargetContentExistence) {
                this.validateTargetContentExistence = validateTargetContentExistence;
                return this;
            }

            public OptionsDefaultsBuilder pseudo(boolean pseudo) {
                this.pseudo = pseudo;
                return this;
            }

            /**
             * Each call creates a new OptionsDefaults, so setter calls made afterwards do not
             * change objects built earlier.
             */
            public OptionsDefaults build() {
                return new OptionsDefaults(autoAuthorize, validateTargetContentExistence, pseudo);
            }


            @Override
            public String toString() {
                // Reports the builder's current field values, not those of an object it already
                // built.
                return "DialogOptionsServlet.OptionsDefaults.OptionsDefaultsBuilder(autoAuthorize=" + autoAuthorize +
                        ", validateTargetContentExistence=" + validateTargetContentExistence +
                        ", pseudo=" + pseudo + ")";
            }
        }
    }

    //************************************ Dependency methods **********************************************

    /**
     * @param facade Invoked by SCR, never call directly.
     */
    protected void bindFacade(DalverixFacade facade) {
        this.facade = facade;
    }

    /**
     * @param facade Invoked by SCR, never call directly.
     */
    protected void unbindFacade(DalverixFacade facade) {
        // The reference is cleared only when the departing service is the one held. An unbind that
        // arrives after a rebind therefore keeps the new service.
        if (this.facade == facade) {
            this.facade = null;
        }
    }

    /**
     * Overrides the base-class hook so this class keeps its own ServletUtils, which doGetInternal
     * uses for error details.
     */
    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @Override
    protected void unbindServletUtils(ServletUtils utils) {
        if (servletUtils == utils) {
            servletUtils = null;
        }
    }

    /**
     * @param dalverixDialogConfiguration Invoked by SCR, never call directly.
     */
    protected void bindDalverixDialogConfiguration(DalverixDialogConfiguration dalverixDialogConfiguration) {
        this.dalverixDialogConfiguration = dalverixDialogConfiguration;
    }

    /**
     * @param configuration Invoked by SCR, never call directly.
     */
    protected void unbindDalverixDialogConfiguration(DalverixDialogConfiguration configuration) {
        // Same identity check as unbindFacade.
        if (this.dalverixDialogConfiguration == configuration) {
            this.dalverixDialogConfiguration = null;
        }
    }
}
