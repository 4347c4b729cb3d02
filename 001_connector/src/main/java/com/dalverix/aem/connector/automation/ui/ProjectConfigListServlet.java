/*
 * Builds the project picker list for a content path. It normalizes and checks the path, resolves
 * the resource, finds its Dalverix config and expands it into a default entry plus one entry per
 * locale credential. Each entry becomes a ProjectConfig in parallel, with project details fetched
 * through a shared hour-long cache keyed by project id; entries whose fetch fails are dropped. One
 * entry is then marked selected by matching the resource's language against configured source
 * locales, falling back to an entry without one. Bad input ends in a 400 with details, and other
 * failures become ServletException.
 */
package com.dalverix.aem.connector.automation.ui;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns one ProjectConfig per project reachable from the resource's Dalverix config. The
 * default config comes first, then one per locale-specific config, and at most one entry is marked
 * selected.
 */
@SlingServlet(paths = "/services/dalverix/project-configs")
public class ProjectConfigListServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectConfigListServlet.class);

    public static final String PATH_PARAM = "path";
    /**
     * Paths under this prefix use the asset language manager. Because it also starts with the
     * content root, such paths pass the root check.
     */
    public static final String DAM_ROOT_FOLDER = "/content/dam";
    public static final String CONTENT_ROOT_FOLDER = "/content";

    @Reference
    private ProjectApiClientFactory clientFactory;
    @Reference
    private ServletUtils servletUtils;
    @Reference
    private CloudConfigLocator cloudConfigLocator;
    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;
    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;

    /**
     * One cache per servlet instance, shared by all requests and the parallel stream threads. An
     * entry expires one hour after it was stored, so changes to a project's name or source locale
     * show up at most an hour late.
     */
    private Cache<String, ProjectDetailsPTO> projectDetailsCache = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            String path = getMandatoryParameter(request, PATH_PARAM, "Mandatory path parameter is missing");
            path = StringUtils.substringBefore(path, ";");
            // Example: "/content/site/en.html;a=b" becomes "/content/site/en.html" and then
            // "/content/site/en"; only a trailing .html is removed.
            path = StringUtils.removeEnd(path, ".html");
            // The prefix test ignores case, so "/CONTENT/site" passes, while "/apps/site" is
            // answered with 400 without being resolved.
            if (!StringUtils.startsWithIgnoreCase(path, CONTENT_ROOT_FOLDER)) {
                String message = String.format("Couldn't get project configurations for path=\"%s\"", path);
                LOGGER.warn(message);
                servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, message);
                return;
            }
            Resource resource = resourceResolver.resolve(path);
            if (ResourceUtil.isNonExistingResource(resource)) {
                // Caught below and turned into a 400 carrying this message, like the
                // missing-config case in getDalverixConfig.
                throw new IllegalArgumentException(String.format("Resource '%s' can not be found", path));
            }
            DalverixCloudConfig multiConfig = getDalverixConfig(resource);

            List<ConfigByLocale> configByLocaleList = new ArrayList<>();
            // The default entry has a null locale, so its ProjectConfig has no configured source
            // locale and can be picked by the fallback.
            configByLocaleList.add(new ConfigByLocale(null, multiConfig));
            for (DalverixProjectLocaleCredentials credentials : multiConfig.getLocaleProjectConfigs()) {
                DalverixCloudConfig config = multiConfig.getForLocale(credentials.getLocale());
                configByLocaleList.add(new ConfigByLocale(credentials.getLocale(), config));
            }

            // collect keeps encounter order even for a parallel stream, so the default entry stays
            // first when it loads. Failed entries come back null and are filtered out, so the list
            // can be shorter than the config list, or empty.
            List<ProjectConfig> projectConfigList = configByLocaleList.parallelStream().map(this::getProjectConfigSafe).filter(Objects::nonNull).collect(Collectors.toList());

            // Auto select project by source language
            LanguageCopyManager languageCopyManager = StringUtils.startsWithIgnoreCase(path, DAM_ROOT_FOLDER) ? assetLanguageCopyManager : pageLanguageCopyManager;
            // May be null, in which case matching is skipped and only the fallback applies.
            Language resourceLanguage = languageCopyManager.getLanguage(resourceResolver, path);
            boolean match = false;
            // With one entry or fewer there is nothing to choose between, so matching is skipped.
            // Example: with entries whose locales are null, "de" and "fr", and a resource language
            // of "FR", the "fr" entry is selected because the comparison ignores case. Only the
            // first match is marked.
            if (resourceLanguage != null && projectConfigList.size() > 1) {
                for (ProjectConfig projectConfig : projectConfigList) {
                    if (!match && StringUtils.equalsIgnoreCase(projectConfig.getConfiguredSourceLocale(), resourceLanguage.getCode())) {
                        projectConfig.setSelected(true);
                        match = true;
                    }
                }
            }
            // Otherwise select the first config without a configured source locale
            if (!match) {
                // If the default entry failed to load and every remaining entry has a locale,
                // nothing is selected.
                projectConfigList.stream()
                        .filter(projectConfig -> StringUtils.isBlank(projectConfig.getConfiguredSourceLocale()))
                        .findFirst()
                        .ifPresent(projectConfig -> projectConfig.setSelected(true));
            }

            writeJson(response, projectConfigList);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Couldn't get project configurations", e);
            servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged and rethrown wrapped in ServletException.
            LOGGER.error("Couldn't get project configurations", e);
            throw new ServletException(e);
        }
    }

    /**
     * Returns null for DalverixException, ExecutionException or a failed cache load (CompletionException),
     * so that one project failing that way leaves the rest of the list intact.
     */
    @Nullable
    private ProjectConfig getProjectConfigSafe(ConfigByLocale configByLocale) {
        try {
            return getProjectConfig(configByLocale.getLocale(), configByLocale.getConfig());
        } catch (DalverixException | ExecutionException | CompletionException e) {
            LOGGER.error("Couldn't get Dalverix project info", e);
            return null;
        }
    }

    /**
     * Reads project details through the cache, keyed by project id, so locale configs that point
     * at the same project share one fetch. A load that throws stores nothing, so the next call
     * tries again. The uid comes from the config, and the name and source locale come from the
     * fetched details.
     */
    private ProjectConfig getProjectConfig(String configuredSourceLocale, DalverixCloudConfig cloudConfig) throws DalverixException, ExecutionException {
        // A client is created only on a cache miss and is closed after each load. Checked failures
        // are wrapped in CompletionException because the loader function cannot throw them.
        ProjectDetailsPTO details = projectDetailsCache.get(cloudConfig.getProjectId(), projectId -> {
            try (ProjectApiClient client = clientFactory.createClient(cloudConfig)) {
                return client.getProjectDetails();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });

        // The selected flag is left false here; doGetInternal sets it after all entries are built.
        return ProjectConfig.builder()
                .configuredSourceLocale(configuredSourceLocale)
                .projectName(details.getProjectName())
                .projectUid(cloudConfig.getProjectId())
                .projectSourceLocale(details.getSourceLocaleId())
                .build();
    }

    private DalverixCloudConfig getDalverixConfig(Resource resource) {
        DalverixCloudConfig cloudConfig = cloudConfigLocator.getCloudConfigAppliedOnResource(resource, DalverixCloudConfig.class);
        // Having no config applied to the resource is treated as a client error: this
        // IllegalArgumentException becomes a 400 in doGetInternal.
        if (cloudConfig == null) {
            throw new IllegalArgumentException("The resource=\"" + resource.getPath() + "\" does not have any Dalverix Cloud Config associated with it");
        }
        return cloudConfig;
    }

    protected void bindClientFactory(ProjectApiClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    protected void unbindClientFactory(ProjectApiClientFactory clientFactory) {
        if (this.clientFactory == clientFactory) {
            this.clientFactory = null;
        }
    }

    /**
     * Overrides the base servlet's hook and keeps the utils in this class's field, which
     * doGetInternal uses for error responses.
     */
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

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    protected void unbindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        if (this.cloudConfigLocator == cloudConfigLocator) {
            this.cloudConfigLocator = null;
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

    /**
     * Pairs a locale with the config derived for it, so both travel together through the parallel
     * stream; a null locale marks the default config.
     */
    final class ConfigByLocale {
        String locale;

        DalverixCloudConfig config;

        public ConfigByLocale(String locale, DalverixCloudConfig config) {
            this.locale = locale;
            this.config = config;
        }

        public String getLocale() {
            return this.locale;
        }

        public DalverixCloudConfig getConfig() {
            return this.config;
        }
    }

}
