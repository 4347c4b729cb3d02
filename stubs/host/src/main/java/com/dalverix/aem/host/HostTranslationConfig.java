/** Stand-in for AEM's TranslationConfig: the languages under /libs/wcm/core/resources/languages, no categories. */
package com.dalverix.aem.host;

import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

public class HostTranslationConfig {

    private final ResourceResolverFactory factory;

    public HostTranslationConfig(ResourceResolverFactory factory) {
        this.factory = factory;
    }

    public static TranslationConfig create(ResourceResolverFactory factory) {
        return StandIn.of(TranslationConfig.class, new HostTranslationConfig(factory));
    }

    public Map<String, String> getLanguages() throws TranslationException {
        try (ResourceResolver resolver = factory.getServiceResourceResolver(Collections.emptyMap())) {
            return getLanguages(resolver);
        } catch (LoginException e) {
            throw new TranslationException("No service resolver", e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        }
    }

    public Map<String, String> getLanguages(ResourceResolver resolver) {
        Map<String, String> languages = new LinkedHashMap<>();
        Resource root = resolver.getResource("/libs/wcm/core/resources/languages");
        if (root != null) {
            for (Resource language : root.getChildren()) {
                languages.put(language.getName(), language.getValueMap().get("jcr:title", language.getName()));
            }
        }
        return languages;
    }

    public Map<String, String> getCategories() {
        return Collections.emptyMap();
    }
}
