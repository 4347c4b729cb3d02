package com.dalverix.aem.connector.automation.impl.visibility;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.Privilege;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the Dalverix Translate buttons of the connector should
 * be rendered in a given context, based on a user specific
 * {@code dalverix:translationButton} privilege.
 *
 * <p>When the feature is <em>disabled</em> (default)
 * {@link #getVisibility(ResourceResolver, Collection)} returns
 * {@code true} for every requested path without accessing the JCR.</p>
 *
 * <p><strong>Lockout caveat:</strong> when enabled, every author must
 * hold the privilege <em>before</em> switching the feature on.</p>
 */
@Component(service = TranslationButtonVisibilityService.class)
@Designate(ocd = TranslationButtonVisibilityService.Config.class)
public class TranslationButtonVisibilityService {
    private static final Logger LOGGER = LoggerFactory
        .getLogger(TranslationButtonVisibilityService.class);

    /**
     * Name of the privilege registered by the connector's repoinit
     * script.
     */
    public static final String TRANSLATION_BUTTON_PRIVILEGE =
        "dalverix:translationButton";

    /**
     * Volatile because activate can rewrite the flag on a configuration change while request
     * threads read it.
     */
    private volatile boolean restricted;

    /**
     * The same method handles activation and modification, so toggling the flag takes effect
     * without restarting the component.
     */
    @Activate
    @Modified
    public void activate(final Config config) {
        restricted = config.restrict_translation_button();
        LOGGER.info("Dalverix Translate buttons are {}",
            restricted
                ? "restricted by \"" + TRANSLATION_BUTTON_PRIVILEGE + "\" privilege"
                : "shown to every author");
    }

    /**
     * Whether the visibility gating is active (OCD flag).
     */
    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Evaluates the Translate button visibility for a list of paths in
     * a single call.
     *
     * @param userResolver the current authenticated user resolver
     * @param paths        the paths to evaluate
     * @return ordered map, paths that the user may not translate are
     *         mapped to {@code false}
     */
    public Map<String, Boolean> getVisibility(
        final ResourceResolver userResolver,
        final Collection<String> paths) {
        // LinkedHashMap keeps the order of the requested paths. A duplicate path keeps a single
        // entry.
        final Map<String, Boolean> result = new LinkedHashMap<>();
        if (!restricted) {
            // Feature off: show every button.
            paths.forEach(path -> result.put(path, true));
            return result;
        }
        // The session may be null. getTranslationButtonPrivilege then returns null, and every path
        // maps to false.
        final Session session = userResolver.adaptTo(Session.class);
        // The privilege is resolved once per call, not once per path.
        final Privilege[] translationButtonPrivilege = getTranslationButtonPrivilege(session);
        for (String path : paths) {
            // The null check short-circuits, so hasPrivilege never runs with a null session or an
            // unregistered privilege.
            final boolean visible = translationButtonPrivilege != null
                && hasPrivilege(session, path, translationButtonPrivilege);
            if (!visible) {
                LOGGER.debug("Translate button is hidden for user \"{}\" on path=\"{}\"",
                    userResolver.getUserID(), path);
            }
            result.put(path, visible);
        }
        return result;
    }

    /**
     * Returns null when there is no session or the privilege name isn't registered. Callers treat
     * null as "hide every button".
     */
    private static Privilege[] getTranslationButtonPrivilege(final Session session) {
        if (session == null) {
            LOGGER.warn("Couldn't adapt the user resolver to a session. "
                + "Translate buttons are hidden");
            return null;
        }
        try {
            return new Privilege[] {
                session.getAccessControlManager().privilegeFromName(TRANSLATION_BUTTON_PRIVILEGE)
            };
        } catch (RepositoryException e) {
            LOGGER.error("Privilege \"{}\" isn't registered in the repository, "
                + "Translate buttons are hidden. Check that the connector's repoinit "
                + "script ran", TRANSLATION_BUTTON_PRIVILEGE, e);
            return null;
        }
    }

    /**
     * Checks the privilege against the user session; a missing item
     * counts as not granted.
     */
    private static boolean hasPrivilege(
        final Session session,
        final String path,
        final Privilege[] privileges) {
        try {
            // itemExists is checked first so a nonexistent path maps to false. hasPrivileges on a
            // missing path would throw instead.
            return session.itemExists(path)
                && session.getAccessControlManager().hasPrivileges(path, privileges);
        } catch (RepositoryException e) {
            // Fail closed: hide the button when the check itself fails.
            LOGGER.warn("Couldn't check privilege \"{}\" on path=\"{}\". "
                + "Translate button is hidden", TRANSLATION_BUTTON_PRIVILEGE, path, e);
            return false;
        }
    }

    @ObjectClassDefinition(
        name = "Dalverix - Translation Button Visibility (Touch)",
        description = "Shows the Dalverix Translate buttons only on content "
            + "where the author holds the \"" + TRANSLATION_BUTTON_PRIVILEGE + "\" privilege")
    public @interface Config {
        /**
         * Defaults to false, which keeps the buttons visible for everyone until the flag is
         * switched on.
         */
        @AttributeDefinition(
            name = "Restrict Translate buttons by \"" + TRANSLATION_BUTTON_PRIVILEGE
                + "\" privilege",
            description = "When enabled, the Dalverix Translate buttons in the Sites, "
                + "Assets, Experience Fragments and Forms consoles and in the page editor "
                + "are shown only for content on which the author holds the \""
                + TRANSLATION_BUTTON_PRIVILEGE + "\" privilege. Grant the privilege before "
                + "enabling this option: authors without it no longer see the buttons. "
                + "This hides the buttons only, it doesn't block translation requests")
        boolean restrict_translation_button() default false;
    }
}
