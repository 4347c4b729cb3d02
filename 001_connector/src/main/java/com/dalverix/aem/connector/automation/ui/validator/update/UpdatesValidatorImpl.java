package com.dalverix.aem.connector.automation.ui.validator.update;

import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.automation.ui.DalverixValidationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Blocks a submit when every requested target locale already has a translation applied after the
 * source was last modified.
 */
@Component
@Service
public class UpdatesValidatorImpl implements UpdatesValidator {

    public static final String ASSET_ROOT_FOLDER = "/content/dam";
    public static final String FORMS_ROOT_FOLDER = "/content/forms";
    public static final String CANNOT_START_TRANSLATION_NO_NEW_CONTENT = "Cannot start translation: no new content for paths=\"%s\". " +
            "Please select \"Force resubmission (Required if page is unchanged)\" checkbox to start the translation anyway";

    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;

    @Override
    public void validate(Resource resource, ResourceResolver resourceResolver, Set<String> targetLocaleCodes, boolean isDeep, Set<String> excludedPaths)
            throws DalverixValidationException {
        // validation is not executed for Forms resources
        if (StringUtils.startsWithIgnoreCase(resource.getPath(), FORMS_ROOT_FOLDER)) {
            return;
        }

        // Anything outside /content/dam, including paths outside /content, is handled as a page.
        boolean isAsset = StringUtils.startsWithIgnoreCase(resource.getPath(), ASSET_ROOT_FOLDER);

        // Deep check here is designed for sites resources, so it is excluded for assets
        if (isDeep && !isAsset) {
            // If no subpage paths come back, the loop is skipped and the deep check always throws.
            List<String> subpagePaths = pageLanguageCopyManager.getSubpagesPaths(resourceResolver, resource.getPath(), excludedPaths);
            for (String subpagePath : subpagePaths) {
            // For each page check if it has No New Content for each target lang.
                List<String> noUpdatesForPaths = getNoNewContentLanguageCopyPaths(subpagePath, resourceResolver, targetLocaleCodes);
                // Example: targets {de, fr}, and only the de copy is newer than the source. Then 1
                // < 2, so fr still has content to translate and the submit is allowed.
                if (noUpdatesForPaths.size() < targetLocaleCodes.size()) {
                    return; // if at least one page has new content for some target locale it is OK to continue translation
                }
                // if noUpdatesForPaths.size == targetLocaleCodes.size it is  "No New Content" for Deep check
            }

            // In case if we don't have updated content for  even 1 page for any target locale
            throw new DalverixValidationException(String.format(CANNOT_START_TRANSLATION_NO_NEW_CONTENT,
                    String.format("All subpages paths for locales=\"%s\"", String.join(", ", targetLocaleCodes))));
        }

        //validation for "simple" check or for Validation for Deep check for DAM
        List<String> noUpdatesForPaths = getNoNewContentLanguageCopyPaths(resource.getPath(), resourceResolver, targetLocaleCodes);
        // With an empty target set, 0 == 0, so this throws. Example: targets {de, fr} with both
        // copies newer than the source gives 2 == 2, so the submit is blocked.
        if (noUpdatesForPaths.size() == targetLocaleCodes.size()) {// For "No New Content" lang copies amount should be equal to targetLocaleCodes amount
            String paths = String.join(", ", noUpdatesForPaths);
            throw new DalverixValidationException(String.format(CANNOT_START_TRANSLATION_NO_NEW_CONTENT, paths));
        }
    }

    /**
     * Get list of languageCopy paths which are equal now to origin.
     * Means there is no updated content for the origin to be translated for such pages
     */
    public List<String> getNoNewContentLanguageCopyPaths(String resourcePath, ResourceResolver resourceResolver, Set<String> targetLocaleCodes) {
        LanguageCopyManager languageCopyManager = StringUtils.startsWithIgnoreCase(resourcePath, ASSET_ROOT_FOLDER) ? assetLanguageCopyManager : pageLanguageCopyManager;
        Date lastModifiedDate = languageCopyManager.getLastModified(resourceResolver, resourcePath);
        if (lastModifiedDate == null) {
            // without a last modified date nothing can be compared, so submit is not blocked
            return Collections.emptyList();
        }
        Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, resourcePath);

        // A copy counts as having no new content only if it exists, its locale is requested, it
        // has an applied date, and that date is strictly after the source's last change. Equal
        // timestamps count as new content.
        return StreamSupport.stream(languageCopies.spliterator(), false)
                .filter(LanguageCopyManager.LanguageCopy::exists)
                .filter(languageCopy -> targetLocaleCodes.contains(languageCopy.getLanguage().getCode()))
                .filter(languageCopy -> languageCopy.getLastTranslationApplied() != null)
                .filter(languageCopy -> lastModifiedDate.before(languageCopy.getLastTranslationApplied()))
                .map(LanguageCopyManager.LanguageCopy::getPath).collect(Collectors.toList()); // return paths for not updated contents
    }

    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    protected void unbindAssetLanguageCopyManager(AssetLanguageCopyManager manager) {
        // Cleared only when the same instance is unbound, so a replacement bound before the old
        // one is released is kept.
        if (assetLanguageCopyManager == manager) {
            assetLanguageCopyManager = null;
        }
    }

    protected void bindPageLanguageCopyManager(PageLanguageCopyManager pageLanguageCopyManager) {
        this.pageLanguageCopyManager = pageLanguageCopyManager;
    }

    protected void unbindPageLanguageCopyManager(PageLanguageCopyManager manager) {
        // Same rule as for the asset manager: only the instance being unbound is cleared.
        if (pageLanguageCopyManager == manager) {
            pageLanguageCopyManager = null;
        }
    }
}
