/*
 * Lists target languages for adaptive forms and reads a form's source language. Locales come from
 * the guide localization service, which is found by interface name through the bundle context and
 * called by reflection, so no type from that bundle is referenced here. Any lookup or call failure
 * yields an empty locale list. A form's language is the "jcr:language" value on its jcr:content
 * and defaults to "en". The modification checks return false and null for forms.
 */
package com.dalverix.aem.connector.automation.impl.wcm.localization;

import com.dalverix.aem.connector.automation.impl.FormLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(FormLanguageCopyManager.class)
@Component
public class FormLanguageCopyManagerImpl implements FormLanguageCopyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormLanguageCopyManagerImpl.class);
    //Locales are provided by the com.adobe.aemds.guide service
    public static final String GUIDE_LOCALIZATION_SERVICE = "com.adobe.aemds.guide.service.GuideLocalizationService";
    public static final String SUPPORTED_LOCALES = "getSupportedLocales";
    private static final String DEFAULT_GUIDE_LANGUAGE = "en";

    @Override
    public Iterable<LanguageCopyManager.LanguageCopy> findLanguageCopies(ResourceResolver resourceResolver, String path) {
        // Locales are fetched once per call, and the returned Iterable re-streams that same list
        // each time iterator() is called.
        List<String> languages = getSupportedLocales();
        Language sourceLanguage = getLanguage(resourceResolver, path);
        // Locales "en", "de" and "fr" with source "EN" give copies for "de" and "fr", since the
        // comparison ignores case. Each copy has a null path and is marked as not existing.
        String sourceCode = sourceLanguage != null ? sourceLanguage.getCode() : null;
        // every supported locale except the source language
        return () -> languages.stream()
                .filter(language -> !StringUtils.equalsIgnoreCase(language, sourceCode))
                .map(language -> new LanguageCopyManager.LanguageCopy(null, Language.forCode(language), false))
                .iterator();
    }

    @Override
    public Language getLanguage(ResourceResolver resourceResolver, String path) {
        // "en" is used when the resource, its jcr:content or the property is missing, but a
        // property that is present and blank yields null.
        String language = DEFAULT_GUIDE_LANGUAGE;
        Resource resource = resourceResolver.getResource(path);
        if (resource != null) {
            Resource jcrContent = resource.getChild("jcr:content");
            if (jcrContent != null) {
                language = jcrContent.getValueMap().get("jcr:language", language);
            }
        }
        return StringUtils.isNotBlank(language) ? Language.forCode(language) : null;
    }

    @Override
    public String getCqLanguage(Resource res) {
        Language language = getLanguage(res.getResourceResolver(), res.getPath());
        return language != null ? language.getCode() : null;
    }

    @Override
    public boolean isSourceChangedAfterTranslation(ResourceResolver resourceResolver, String sourcePath, String targetPath)
    {
        return false; //Not implemented for forms
    }

    @Override
    public Date getLastModified(ResourceResolver resourceResolver, String path) {
        //Not implemented for forms
        return null;
    }

    private List<String> getSupportedLocales() {
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        // A lookup by name returns null when no such service is registered; that case is logged
        // and yields no locales.
        ServiceReference<?> serviceReference = bundleContext.getServiceReference(GUIDE_LOCALIZATION_SERVICE);
        if (serviceReference == null) {
            LOGGER.error("There is no \"{}\" service registered. Please check if \"com.adobe.aemds.guide\" bundle is installed.", GUIDE_LOCALIZATION_SERVICE);
            return Collections.emptyList();
        }
        Object service = bundleContext.getService(serviceReference);
        if (service == null){
            LOGGER.error("Failed to get service \"{}\" from service reference.", GUIDE_LOCALIZATION_SERVICE);
            return Collections.emptyList();
        }
        try {
            Method method;
            try {
                method = service.getClass().getMethod(SUPPORTED_LOCALES);
            } catch (NoSuchMethodException e) {
                LOGGER.error("Failed to get method \"{}\" from service \"{}\".", SUPPORTED_LOCALES, GUIDE_LOCALIZATION_SERVICE);
                return Collections.emptyList();
            }
            try {
                // A null array from the service maps to an empty list. Access and invocation
                // failures are logged and fall through to an empty list as well.
                String[] locales = (String[])method.invoke(service);
                return locales != null ? Arrays.asList(locales) : Collections.emptyList();
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.error("Failed to invoke method \"{}\" from service \"{}\".", SUPPORTED_LOCALES, GUIDE_LOCALIZATION_SERVICE);
            }
            return Collections.emptyList();
        } finally {
            // Releases the service obtained above on every exit from the try block, including the
            // error returns.
            bundleContext.ungetService(serviceReference);
        }
    }
}
