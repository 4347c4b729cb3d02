/*
 * Finds the language of a content path and checks that the Dalverix cloud config maps it to a
 * non-blank locale. The path prefix decides which language copy manager resolves the language. The
 * code returned is the AEM language code, not the mapped value. Any failure is raised as a
 * DalverixException naming the path or the code.
 */
package com.dalverix.aem.connector.automation.ui.validator.locale;

import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.FormLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

@Service(SourceLocaleValidator.class)
@Component
public class SourceLocaleValidator {
    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;
    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;
    @Reference
    private FormLanguageCopyManager formLanguageCopyManager;

    public String validate(ResourceResolver resourceResolver, DalverixCloudConfig cloudConfig, String sourcePath) throws DalverixException {
        LanguageCopyManager languageCopyManager;
        // Prefixes match ignoring case: "/content/DAM/img" goes to the asset manager,
        // "/content/forms/f" to the form manager, and any other path, including null, to the page
        // manager.
        if (StringUtils.startsWithIgnoreCase(sourcePath, "/content/dam")) {
            languageCopyManager = assetLanguageCopyManager;
        } else if (StringUtils.startsWithIgnoreCase(sourcePath, "/content/forms")) {
            languageCopyManager = formLanguageCopyManager;
        } else {
            languageCopyManager = pageLanguageCopyManager;
        }
        Language language = languageCopyManager.getLanguage(resourceResolver, sourcePath);
        if (language == null) {
            throw new DalverixException(String.format("Couldn't find source locale for path=\"%s\"", sourcePath));
        }
        // The lookup uses the AEM code as the key; a missing entry and a blank value are both
        // rejected.
        String mappedLocale = cloudConfig.getLanguageMapping().get(language.getCode());
        if (StringUtils.isBlank(mappedLocale)) {
            throw new DalverixException(String.format("There is no mapping for locale=\"%s\"", language.getCode()));
        }
        // The mapped value only proves that a mapping exists. Callers compare AEM codes, so two
        // paths whose codes differ count as different even if both map to the same Dalverix
        // locale.
        return language.getCode();
    }

    /**
     * Injection hooks for the three language copy managers; each unbind clears its field only if
     * it still holds the departing instance.
     */
    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    protected void unbindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        if (this.assetLanguageCopyManager == assetLanguageCopyManager) {
            this.assetLanguageCopyManager = null;
        }
    }

    protected void bindPageLanguageCopyManager(PageLanguageCopyManager pageLanguageCopyManager) {
        this.pageLanguageCopyManager = pageLanguageCopyManager;
    }

    protected void unbindPageLanguageCopyManager(PageLanguageCopyManager pageLanguageCopyManager) {
        if (this.pageLanguageCopyManager == pageLanguageCopyManager) {
            this.pageLanguageCopyManager = null;
        }
    }

    protected void bindFormLanguageCopyManager(FormLanguageCopyManager formLanguageCopyManager) {
        this.formLanguageCopyManager = formLanguageCopyManager;
    }

    protected void unbindFormLanguageCopyManager(FormLanguageCopyManager formLanguageCopyManager) {
        if (this.formLanguageCopyManager == formLanguageCopyManager) {
            this.formLanguageCopyManager = null;
        }
    }
}
