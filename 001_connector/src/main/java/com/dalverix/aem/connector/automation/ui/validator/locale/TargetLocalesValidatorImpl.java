/*
 * Checks requested AEM target locales against a Dalverix project. Each locale is first mapped to a
 * Dalverix locale through the config's language mapping. The project's locale IDs are then fetched
 * through a client created from the same config, and any mapped locale missing from the project is
 * reported. The first problem found ends the check with a DalverixException; a normal return means
 * every locale is mapped and supported.
 */
package com.dalverix.aem.connector.automation.ui.validator.locale;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.api.projects.v2.pto.LocaleDetailsPTO;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class TargetLocalesValidatorImpl implements TargetLocalesValidator {
    @Reference
    private ProjectApiClientFactory projectApiClientFactory;

    @Override
    public void validate(DalverixCloudConfig cloudConfig, Set<String> locales) throws DalverixException {
        // Case-insensitive, so two AEM locales mapping to "de-DE" and "de-de" count as one
        // Dalverix locale.
        Set<String> mappedLocales = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Every AEM locale must map to a non-blank Dalverix locale. The first unmapped one aborts
        // before any remote call.
        for (String locale : locales) {
            String mappedLocale = cloudConfig.getLanguageMapping().get(locale);
            if (StringUtils.isBlank(mappedLocale)) {
                throw new DalverixException(String.format("There is no mapping from AEM locale \"%s\" to a Dalverix locale", locale));
            }
            mappedLocales.add(mappedLocale);
        }

        Set<String> supportedLocalesFromProject;
        // The client is closed after the locale fetch. Any failure there, including from creating
        // the client, is wrapped as a DalverixException.
        try (ProjectApiClient projectApiClient = projectApiClientFactory.createClient(cloudConfig)) {
            // Built with the same ordering, so the containment test below ignores case: a mapped
            // "fr-FR" matches a project locale "fr-fr".
            supportedLocalesFromProject = projectApiClient.getProjectLocales().stream().map(LocaleDetailsPTO::getLocaleId).collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
        } catch (Exception e) {
            throw new DalverixException("Error on retrieving project locales.", e);
        }
        // Collected into an unordered set, so when several locales are unsupported, which one the
        // message names is not fixed.
        Collection<String> unsupportedLocales = mappedLocales.stream().filter(mappedLocale -> !supportedLocalesFromProject.contains(mappedLocale)).collect(Collectors.toSet());
        if (!unsupportedLocales.isEmpty()) {
            String dalverixLocale = unsupportedLocales.iterator().next();
            // Translates the Dalverix code back to an AEM locale key for the message. With
            // several keys only the first is named.
            String localeKey = cloudConfig.mapDalverixCodeToLocale(dalverixLocale).iterator().next();
            // The message names one Dalverix locale and one AEM key, for example a project lacking
            // "it-IT" needed for AEM "it".
            throw new DalverixException(String.format("Dalverix project doesn't contain language \"%s\" in order to translate AEM language \"%s\"", dalverixLocale, localeKey));
        }
    }

    /**
     * Injection hooks for the client factory; unbind clears the field only if it still holds the
     * departing instance.
     */
    protected void bindProjectApiClientFactory(ProjectApiClientFactory projectApiClientFactory) {
        this.projectApiClientFactory = projectApiClientFactory;
    }

    protected void unbindProjectApiClientFactory(ProjectApiClientFactory projectApiClientFactory) {
        if (this.projectApiClientFactory == projectApiClientFactory) {
            this.projectApiClientFactory = null;
        }
    }
}
