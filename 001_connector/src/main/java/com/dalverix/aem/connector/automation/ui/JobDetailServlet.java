package com.dalverix.aem.connector.automation.ui;

import com.day.cq.commons.LanguageUtil;
import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.FormLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the name, state, due date, custom fields and AEM target locales of a Dalverix job for
 * the given content path.
 */
@SlingServlet(paths = "/services/dalverix/jobs/detail")
public class JobDetailServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobDetailServlet.class);

    public static final String NO_MAPPINGS_ERROR_MESSAGE_FORMAT = "There are no mappings for dalverixLocale=\"%s\"";
    public static final String MULTIPLE_MAPPINGS_ERROR_MESSAGE_FORMAT = "There are multiple mappings and language roots for dalverixLocale=\"%s\"";
    public static final String NO_CONFIG_FOR_PROJECT = "There is no configuration for project \"%s\"";

    @Override
    protected void doGetInternal(@Nonnull SlingHttpServletRequest request,
                                 @Nonnull SlingHttpServletResponse response,
                                 @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        try {
            // path and uid are required, and projectUid is optional.
            String path = getMandatoryParameter(request, "path", "Mandatory path parameter is missing");
            String jobUid = getMandatoryParameter(request, "uid", "Mandatory job UID parameter is missing");
            String projectUid = request.getParameter("projectUid");

            // Drops everything from the first ';' onwards, e.g. "/content/site/en;x" becomes
            // "/content/site/en".
            path = StringUtils.substringBefore(path, ";");

            LanguageCopyManager languageCopyManager;
            // Case-insensitive prefix test. Any path outside DAM and forms is handled as a page.
            if (StringUtils.startsWithIgnoreCase(path, "/content/dam")) {
                languageCopyManager = assetLanguageCopyManager;
            } else if (StringUtils.startsWithIgnoreCase(path, "/content/forms")) {
                languageCopyManager = formLanguageCopyManager;
            } else {
                languageCopyManager = pageLanguageCopyManager;
            }

            Resource resource = resourceResolver.resolve(path);
            // An unresolvable path becomes a 400 through the IllegalArgumentException handler
            // below.
            if (ResourceUtil.isNonExistingResource(resource)) {
                throw new IllegalArgumentException(String.format("Resource '%s' can not be found", path));
            }

            DalverixCloudConfig cloudConfig = getDalverixConfig(resource);
            // The config applied to the resource is passed with the optional projectUid, and the
            // resolver may return a different config.
            cloudConfig = cloudConfigResolver.getConfigByResource(cloudConfig, resource, projectUid);
            // The check runs only when a projectUid was sent and is case-insensitive. A mismatch
            // answers 400 directly instead of throwing.
            if (StringUtils.isNotBlank(projectUid) && !StringUtils.equalsIgnoreCase(cloudConfig.getProjectId(), projectUid)) {
                servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, String.format(NO_CONFIG_FOR_PROJECT, projectUid));
                return;
            }
            Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, path);
            JobDetail job = loadJobDetails(jobUid, cloudConfig, languageCopies);
            writeJson(response, job);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Failed to load job details:", e);
            servletUtils.addErrorDetails(response, SlingHttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (DalverixException e) {
            LOGGER.error("Failed to load job details:", e);
            throw new ServletException(e);
        }
    }

    /**
     * Fills a JobDetail from the remote job and maps its Dalverix target locales to the AEM
     * languages that have copies of the content. A locale without a mapping throws
     * IllegalArgumentException, as does one that matches several copies.
     */
    private JobDetail loadJobDetails(String jobUid, DalverixCloudConfig cloudConfig, Iterable<LanguageCopyManager.LanguageCopy> languageCopies) throws DalverixException {
        Job job;
        // try-with-resources closes the client even when loadJob fails. Every exception, runtime
        // ones included, is wrapped with the job UID.
        try (final JobApiClient client = clientFactory.createClient(cloudConfig)) {
            job = client.loadJob(jobUid);
        } catch (Exception ex) {
            throw new DalverixException("Couldn't get job for jobUid=\"" + jobUid + "\".", ex);
        }

        JobDetail jobDetail = new JobDetail();
        jobDetail.setDueDate(job.getDueDate());
        jobDetail.setName(job.getName());
        jobDetail.setState(job.getState());
        jobDetail.setCustomFields(job.getCustomFields());

        // Case-insensitive set, so "de_DE" from a copy also matches "DE_de" in the language
        // mapping.
        Set<String> existingLocales = StreamSupport.stream(languageCopies.spliterator(), false)
                .map(languageCopy -> languageCopy.getLanguage().getCode())
                .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

        // Dalverix locales that map to no existing copy become null and are dropped by the
        // isNotBlank filter.
        Collection<String> targetLocaleIds = job.getTargetLocaleIds().stream()
                .map(getAdobeLocales(cloudConfig, existingLocales))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        Set<TargetLocale> targetLocales = targetLocaleIds.stream()
                .map(targetLocale -> {
                    // The display name is always rendered in English, whatever the request locale
                    // is.
                    String targetLocaleName = LanguageUtil.getLanguage(targetLocale).getLocale().getDisplayName(Locale.ENGLISH);
                    return new TargetLocale(targetLocale, targetLocaleName);
                })
                .collect(Collectors.toSet());
        jobDetail.setTargetLocales(targetLocales);

        return jobDetail;
    }

    /**
     * The language mapping is read as AEM locale to Dalverix locale and inverted per call. For
     * example, {de_DE=de-DE, de_AT=de-DE} gives de-DE to [de_AT, de_DE]. If only de_DE has a copy,
     * the result is de_DE. If both have copies, this throws. If neither has one, the result is
     * null.
     */
    private Function<String, String> getAdobeLocales(DalverixCloudConfig cloudConfig, Set<String> existingLocales) {
        return dalverixLocale -> {
            // Keyed case-insensitively so the job's locale ids match regardless of case.
            Map<String, Set<String>> dalverixToAdobeLocales = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            cloudConfig.getLanguageMapping().forEach((key, value) -> {
                Set<String> set = dalverixToAdobeLocales.containsKey(value)
                        ? dalverixToAdobeLocales.get(value)
                        : new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                set.add(key);
                dalverixToAdobeLocales.put(value, set);
            });
            Set<String> adobeLocales = dalverixToAdobeLocales.get(dalverixLocale);
            if (adobeLocales == null) {
                adobeLocales = Collections.emptySet();
            }
            if (adobeLocales.isEmpty()) {
                // Exceptions thrown here propagate out of the stream and reach the 400 handler in
                // doGetInternal.
                throw new IllegalArgumentException(String.format(NO_MAPPINGS_ERROR_MESSAGE_FORMAT, dalverixLocale));
            }
            List<String> adobeExistingLocales = adobeLocales.stream().filter(existingLocales::contains)
                    .collect(Collectors.toList());
            if (adobeExistingLocales.size() > 1) {
                throw new IllegalArgumentException(String.format(MULTIPLE_MAPPINGS_ERROR_MESSAGE_FORMAT, dalverixLocale));
            }
            return adobeExistingLocales.isEmpty() ? null : adobeExistingLocales.iterator().next();
        };
    }

    private DalverixCloudConfig getDalverixConfig(Resource resource) {
        DalverixCloudConfig cloudConfig = cloudConfigLocator.getCloudConfigAppliedOnResource(resource, DalverixCloudConfig.class);
        if (cloudConfig == null) {
            // A resource with no Dalverix Cloud Config is reported as a 400 through the
            // IllegalArgumentException path.
            throw new IllegalArgumentException("The resource=\"" + resource.getPath() + "\" does not have any Dalverix Cloud Config associated with it");
        }
        return cloudConfig;
    }

    //************************************* Dependencies *******************************************

    /**
     * Dalverix job API client factory.
     */
    @Reference
    private JobApiClientFactory clientFactory;

    /**
     * Dalverix cloud config locator.
     */
    @Reference
    private CloudConfigLocator cloudConfigLocator;

    @Reference
    private AssetLanguageCopyManager assetLanguageCopyManager;

    @Reference
    private PageLanguageCopyManager pageLanguageCopyManager;

    @Reference
    private FormLanguageCopyManager formLanguageCopyManager;

    @Reference
    private CloudConfigResolver cloudConfigResolver;

    /**
     * {@link ServletUtils} instance to report error details.
     */
    @Reference
    private ServletUtils servletUtils;

    /**
     * @param clientFactory Invoked by SCR, never call directly.
     */
    protected void bindClientFactory(JobApiClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * @param factory Invoked by SCR, never call directly.
     */
    protected void unbindClientFactory(JobApiClientFactory factory) {
        if (this.clientFactory == factory) {
            this.clientFactory = null;
        }
    }

    /**
     * @param cloudConfigLocator Invoked by SCR, never call directly.
     */
    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    /**
     * @param locator Invoked by SCR, never call directly.
     */
    protected void unbindCloudConfigLocator(CloudConfigLocator locator) {
        if (this.cloudConfigLocator == locator) {
            this.cloudConfigLocator = null;
        }
    }

    /**
     * @param assetLanguageCopyManager Invoked by SCR, never call directly.
     */
    protected void bindAssetLanguageCopyManager(AssetLanguageCopyManager assetLanguageCopyManager) {
        this.assetLanguageCopyManager = assetLanguageCopyManager;
    }

    /**
     * @param manager Invoked by SCR, never call directly.
     */
    protected void unbindAssetLanguageCopyManager(AssetLanguageCopyManager manager) {
        if (this.assetLanguageCopyManager == manager) {
            this.assetLanguageCopyManager = null;
        }
    }

    /**
     * @param pageLanguageCopyManager Invoked by SCR, never call directly.
     */
    protected void bindPageLanguageCopyManager(PageLanguageCopyManager pageLanguageCopyManager) {
        this.pageLanguageCopyManager = pageLanguageCopyManager;
    }

    /**
     * @param manager Invoked by SCR, never call directly.
     */
    protected void unbindPageLanguageCopyManager(PageLanguageCopyManager manager) {
        if (this.pageLanguageCopyManager == manager) {
            this.pageLanguageCopyManager = null;
        }
    }

    /**
     * @param formLanguageCopyManager Invoked by SCR, never call directly.
     */
    protected void bindFormLanguageCopyManager(FormLanguageCopyManager formLanguageCopyManager) {
        this.formLanguageCopyManager = formLanguageCopyManager;
    }

    /**
     * @param manager Invoked by SCR, never call directly.
     */
    protected void unbindFormLanguageCopyManager(FormLanguageCopyManager manager) {
        if (this.formLanguageCopyManager == manager) {
            this.formLanguageCopyManager = null;
        }
    }

    /**
     * @param cloudConfigResolver Invoked by SCR, never call directly.
     */
    @Override
    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    /**
     * @param resolver Invoked by SCR, never call directly.
     */
    @Override
    protected void unbindCloudConfigResolver(CloudConfigResolver resolver) {
        if (this.cloudConfigResolver == resolver) {
            this.cloudConfigResolver = null;
        }
    }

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
}
