/*
 * Reads project p1 through a ProjectApiV2Client built by its factory, and checks the project id,
 * the en-US source locale, the ordered target locales and which locale ids count as supported.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.projects;

import com.dalverix.aem.connector.core.impl.integration.platform.PlatformWiring;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.api.projects.v2.pto.LocaleDetailsPTO;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.sling.testing.mock.osgi.junit5.OsgiContext;
import org.apache.sling.testing.mock.osgi.junit5.OsgiContextExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OsgiContextExtension.class)
class ProjectApiV2ClientTest {
    private final OsgiContext context = new OsgiContext();

    @Test
    void readsTheProjectOfTheConfiguration() throws Exception {
        PlatformWiring.register(context);
        try (ProjectApiClient client = context.getService(ProjectApiClientFactory.class).createClient(PlatformWiring.config("secret1"))) {
            ProjectDetailsPTO details = client.getProjectDetails();
            assertEquals(PlatformWiring.PROJECT, details.getProjectId());
            assertEquals("en-US", details.getSourceLocaleId());
            assertEquals(Arrays.asList("fr-FR", "de-DE"),
                    client.getProjectLocales().stream().map(LocaleDetailsPTO::getLocaleId).collect(Collectors.toList()));
            // fr-fr matches fr-FR because isLanguageSupported compares ids ignoring case; en-US is
            // refused because it is only the source locale and not among the target locales.
            assertTrue(client.isLanguageSupported("fr-fr"));
            assertFalse(client.isLanguageSupported("en-US"));
        }
    }
}
