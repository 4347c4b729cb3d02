/*
 * Debug GET endpoint that checks whether a page or asset, and the content around it, is ready for
 * translation, and reports one message per path. It gathers the path, its related assets and, for
 * pages, all descendant pages. Each path then goes through a chain of checks: first an asset
 * language-root check for DAM paths, then target locales, target parent copies, pending updates
 * and cloud-config match. Each check returns null or blank on success and an error message
 * otherwise, and the first error stops the chain for that path. The results are written as a JSON
 * object keyed by path, with "Success" where nothing failed.
 */
package com.dalverix.aem.connector.automation.ui.debug;

import com.day.cq.dam.commons.util.DamLanguageUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.related.RelatedAssetsException;
import com.dalverix.aem.connector.automation.impl.related.RelatedAssetsFactory;
import com.dalverix.aem.connector.automation.impl.related.RelatedAssetsManager;
import com.dalverix.aem.connector.automation.ui.ServletUtils;
import com.dalverix.aem.connector.automation.ui.DalverixBaseServlet;
import com.dalverix.aem.connector.automation.ui.validator.config.CloudConfigMatchValidator;
import com.dalverix.aem.connector.automation.ui.validator.locale.TargetLocalesValidator;
import com.dalverix.aem.connector.automation.ui.validator.page.TargetPageExistingValidator;
import com.dalverix.aem.connector.automation.ui.validator.update.UpdatesValidator;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SlingServlet(paths = {"/services/dalverix/debug/content"})
public class ContentDeepCheckServlet extends DalverixBaseServlet {
    // This prefix tells assets from pages and is compared case-insensitively.
    public static final String ASSET_ROOT_FOLDER = "/content/dam";
    // Paths under this prefix but not under ASSET_ROOT_FOLDER are treated as pages, and their
    // descendants are checked too. Both constants are plain prefixes with no trailing slash, so a
    // path such as /content-archive/x also matches this one.
    public static final String CONTENT_ROOT_FOLDER = "/content";

    @Reference
    private RelatedAssetsFactory relatedAssetsFactory;
    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;
    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;
    @Reference
    private ServletUtils servletUtils;
    @Reference
    private CloudConfigMatchValidator cloudConfigMatchValidator;
    @Reference
    private TargetLocalesValidator targetLocalesValidator;
    @Reference
    private TargetPageExistingValidator targetPageExistingValidator;
    @Reference
    private UpdatesValidator updatesValidator;

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        String path = getMandatoryParameter(request, "path", "Mandatory \"path\" parameter is missing");
        // Checks that the resource exists before any other work, so an unknown path gives a 404
        // instead of a map of per-path errors.
        if (resourceResolver.getResource(path) == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("Couldn't find resource \"%s\"", path));
            return;
        }

        try {
            List<String> content = getAllContent(resourceResolver, path);
            // TreeMap keeps the JSON keys sorted by path, and a path listed twice (for example as
            // a related asset and again as a child page) ends up as a single entry.
            Map<String, String> contentValidation = new TreeMap<>();
            for (String contentPath : content) {
                String message = validate(resourceResolver, contentPath);
                // A blank result means every check passed for this path.
                if (StringUtils.isBlank(message)) {
                    message = "Success";
                }
                contentValidation.put(contentPath, message);
            }
            writeJson(response, contentValidation);
        } catch (DalverixException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    @NotNull
    private List<String> getAllContent(@NotNull ResourceResolver resourceResolver, String path) throws RelatedAssetsException {
        // The manager is created for the requested path and this request's resolver.
        RelatedAssetsManager relatedAssetsManager = relatedAssetsFactory.createManager(path, resourceResolver);
        List<String> content = relatedAssetsManager.getRelatedAssets(path);
        // Appends the requested path to the list the manager returned, so the path itself is
        // checked along with its related assets.
        content.add(path);
        // For example, /content/site/en gets its descendant pages added, while
        // /content/dam/site/logo.png and /etc/x do not.
        if (StringUtils.startsWithIgnoreCase(path, CONTENT_ROOT_FOLDER) && !StringUtils.startsWithIgnoreCase(path, ASSET_ROOT_FOLDER)) {
            PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
            // Without a PageManager, or when no page exists at the path, the related assets and
            // the path itself are still returned.
            if (pageManager == null) {
                return content;
            }
            Page page = pageManager.getPage(path);
            if (page == null) {
                return content;
            }
            // A null filter with deep set to true lists every descendant page, not only the direct
            // children.
            Iterator<Page> children = page.listChildren(null, true);
            // Wraps the iterator so it can be streamed. The lambda hands back the same iterator
            // each time, so this Iterable can be streamed only once.
            Iterable<Page> iterable = () -> children;
            List<String> childrenPaths = StreamSupport.stream(iterable.spliterator(), false)
                    .map(Page::getPath)
                    .collect(Collectors.toList());
            content.addAll(childrenPaths);
        }
        return content;
    }

    @Nullable
    private String validate(ResourceResolver resourceResolver, String contentPath) {
        // Any path under /content/dam, compared case-insensitively, gets the asset checks.
        // Everything else, including paths outside /content, gets the page checks.
        if (StringUtils.startsWithIgnoreCase(contentPath, ASSET_ROOT_FOLDER)) {
            return validateAsset(resourceResolver, assetLanguageCopyManager, contentPath);
        }

        return validatePage(resourceResolver, pageLanguageCopyManager, contentPath);
    }

    @Nullable
    private String validatePage(ResourceResolver resourceResolver, PageLanguageCopyManager languageCopyManager, String path) {
        // Pages get only the shared checks, with no page-specific step before them.
        return validateCommon(resourceResolver, languageCopyManager, path);
    }

    @Nullable
    private String validateAsset(ResourceResolver resourceResolver, AssetLanguageCopyManager languageCopyManager, String path) {
        // The language-root check runs first, so an asset without a usable language root never
        // reaches the shared checks.
        String error = validateAssetLanguageRoot(resourceResolver, path);
        if (StringUtils.isNotBlank(error)) {
            return error;
        }

        return validateCommon(resourceResolver, languageCopyManager, path);
    }

    @Nullable
    private String validateCommon(ResourceResolver resourceResolver, LanguageCopyManager languageCopyManager, String path) {
        // The target locales are the codes of every language copy found for the path, and
        // collecting them into a set drops duplicates.
        Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, path);
        Set<String> targetLocaleCodes = StreamSupport.stream(languageCopies.spliterator(), false)
                .map(languageCopy -> languageCopy.getLanguage().getCode())
                .collect(Collectors.toSet());

        // Each later check runs only when the ones before it passed, so the message returned
        // always comes from the first failing check.
        String error = targetLocalesValidation(resourceResolver, targetLocaleCodes, path);
        if (StringUtils.isNotBlank(error)) {
            return error;
        }

        // This check looks up language copies of the parent itself rather than using the set
        // computed above.
        error = targetParentValidation(resourceResolver, languageCopyManager, path);
        if (StringUtils.isNotBlank(error)) {
            return error;
        }

        error = changedForTranslationValidation(resourceResolver, targetLocaleCodes, path);
        if (StringUtils.isNotBlank(error)) {
            return error;
        }

        // This is the last check, and its result, null on success, is returned unchanged.
        return validateCloudConfigMatch(resourceResolver, targetLocaleCodes, path);
    }

    @Nullable
    private static String validateAssetLanguageRoot(ResourceResolver resourceResolver, String path) {
        // The root used is the first language root whose path is a case-insensitive prefix of the
        // asset path. For example, root /content/dam/site/en matches /content/dam/site/en/img.png.
        Collection<Resource> languageRoots = DamLanguageUtil.getLanguageRoots(resourceResolver, path);
        Optional<Resource> rootOpt = languageRoots.stream()
                .filter(rootResource -> StringUtils.startsWithIgnoreCase(path, rootResource.getPath()))
                .findFirst();
        if (!rootOpt.isPresent()) {
            return "Couldn't find language root";
        }

        Resource root = rootOpt.get();
        // The matched root must have a jcr:content child, and if it lacks one the message names
        // the root path.
        if (root.getChild("jcr:content") == null) {
            return String.format("Language root \"%s\" doesn't have \"%s\".", root.getPath(), "jcr:content");
        }

        return null;
    }

    @Nullable
    private String validateCloudConfigMatch(ResourceResolver resourceResolver, Set<String> targetLocaleCodes, String path) {
        try {
            // The validator compares lower-cased codes.
            cloudConfigMatchValidator.validate(resourceResolver, path, targetLocaleCodes.stream().map(String::toLowerCase).collect(Collectors.toSet()), null);
            // Getting here means the validator threw nothing, because it reports failures only as
            // an exception message.
            return null;
        } catch (DalverixException ex) {
            return ex.getMessage();
        }
    }

    @Nullable
    private String targetLocalesValidation(ResourceResolver resourceResolver, Set<String> targetLocaleCodes, String path) {
        try {
            // The cloud config is resolved from the content path, and when none applies an error
            // message is returned instead of calling the validator.
            DalverixCloudConfig cloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, DalverixCloudConfig.class);
            if (cloudConfig == null) {
                return String.format("No cloud configuration applied for \"%s\"", path);
            }

            // A normal return from the validator means the locales were accepted, since it signals
            // failure by throwing.
            targetLocalesValidator.validate(cloudConfig, targetLocaleCodes);
        } catch (DalverixException ex) {
            return ex.getMessage();
        }

        return null;
    }

    @Nullable
    private String targetParentValidation(ResourceResolver resourceResolver, LanguageCopyManager languageCopyManager, String path) {
        // The parent is everything before the last slash. For example, /content/site/en/about
        // gives /content/site/en, and /content gives an empty string.
        String parentPath = StringUtils.substringBeforeLast(path, "/");
        // Both the copies and the codes here describe the parent, not the item being checked.
        Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, parentPath);
        Set<String> targetLocaleCodes = StreamSupport.stream(languageCopies.spliterator(), false)
                .map(languageCopy -> languageCopy.getLanguage().getCode())
                .collect(Collectors.toSet());

        try {
            // The validator receives the same Iterable that the stream above has already walked
            // once.
            targetPageExistingValidator.validate(languageCopies, targetLocaleCodes);
        } catch (DalverixException ex) {
            return ex.getMessage();
        }

        return null;
    }

    @Nullable
    private String changedForTranslationValidation(ResourceResolver resourceResolver, Set<String> targetLocaleCodes, String path) {
        // The resource is fetched again because only a path is passed in. A listed path that no
        // longer resolves gives a message rather than an exception.
        Resource resource = resourceResolver.getResource(path);
        if (resource == null) {
            return String.format("No resource found by path=\"%s\"", path);
        }

        try {
            updatesValidator.validate(resource, resourceResolver, targetLocaleCodes, false, Collections.emptySet());
            return null;
        } catch (DalverixException ex) {
            return ex.getMessage();
        }
    }

    protected void bindRelatedAssetsFactory(RelatedAssetsFactory relatedAssetsFactory) {
        this.relatedAssetsFactory = relatedAssetsFactory;
    }

    // Clears the field only if it still holds the departing service, so a replacement bound
    // earlier stays in place.
    protected void unbindRelatedAssetsFactory(RelatedAssetsFactory relatedAssetsFactory) {
        if (this.relatedAssetsFactory == relatedAssetsFactory) {
            this.relatedAssetsFactory = null;
        }
    }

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

    @Override
    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    @Override
    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

    protected void bindCloudConfigMatchValidator(CloudConfigMatchValidator cloudConfigMatchValidator) {
        this.cloudConfigMatchValidator = cloudConfigMatchValidator;
    }

    protected void unbindCloudConfigMatchValidator(CloudConfigMatchValidator cloudConfigMatchValidator) {
        if (this.cloudConfigMatchValidator == cloudConfigMatchValidator) {
            this.cloudConfigMatchValidator = null;
        }
    }

    protected void bindTargetLocalesValidator(TargetLocalesValidator targetLocalesValidator) {
        this.targetLocalesValidator = targetLocalesValidator;
    }

    protected void unbindTargetLocalesValidator(TargetLocalesValidator targetLocalesValidator) {
        if (this.targetLocalesValidator == targetLocalesValidator) {
            this.targetLocalesValidator = null;
        }
    }

    protected void bindTargetPageExistingValidator(TargetPageExistingValidator targetPageExistingValidator) {
        this.targetPageExistingValidator = targetPageExistingValidator;
    }

    protected void unbindTargetPageExistingValidator(TargetPageExistingValidator targetPageExistingValidator) {
        if (this.targetPageExistingValidator == targetPageExistingValidator) {
            this.targetPageExistingValidator = null;
        }
    }

    protected void bindUpdatesValidator(UpdatesValidator updatesValidator) {
        this.updatesValidator = updatesValidator;
    }

    protected void unbindUpdatesValidator(UpdatesValidator updatesValidator) {
        if (this.updatesValidator == updatesValidator) {
            this.updatesValidator = null;
        }
    }
}
