/*
 * validateConfig splits the payload into paths. For each path it requires a Dalverix config, which
 * is then resolved further with the request's projectUid, and a translation integration config
 * whose features pass the feature check. After the loop, the job name and the target locales are
 * checked once, against the Dalverix config of the last path. validateChildResourceConfig handles
 * a single path, and the page servlet calls it for each path of a deep request. Six injected
 * services perform the lookups and the individual checks.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.automation.ui.validator.config.CloudConfigChildPageValidator;
import com.dalverix.aem.connector.automation.ui.validator.features.CloudConfigFeatureValidator;
import com.dalverix.aem.connector.automation.ui.validator.locale.TargetLocalesValidator;
import com.dalverix.aem.connector.automation.ui.validator.name.UniqueJobNameValidator;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * OSGi service that checks a job request before any workflow starts. All failures surface as
 * DalverixValidationException.
 */
@Component
@Service(DalverixJobWorkflowServletValidator.class)
public class DalverixJobWorkflowServletValidator {

    @Reference
    private CloudConfigFeatureValidator cloudConfigFeatureValidator;
    @Reference
    private UniqueJobNameValidator uniqueJobNameValidator;
    @Reference
    private TargetLocalesValidator targetLocalesValidator;
    @Reference
    private CloudConfigChildPageValidator cloudConfigChildPageValidator;
    @Reference
    private ServletUtils servletUtils;
    @Reference
    private CloudConfigResolver cloudConfigResolver;


    public void validateConfig(SlingHttpServletRequest request, ResourceResolver resourceResolver) throws DalverixException {
        // The payload comes from servletUtils rather than from a raw parameter, and defaultString
        // keeps split from receiving null.
        String payload = StringUtils.defaultString(servletUtils.getPayloadPath(request));
        // projectUid is passed on as read, so an empty parameter stays empty here.
        String projectUid = request.getParameter("projectUid");

        List<String> paths = Arrays.stream(StringUtils.split(payload, ";"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(paths)) {
            // This throw sits outside the try block, so the message reaches the caller unwrapped.
            throw new DalverixValidationException("No payload provided");
        }

        // Every path needs both a Dalverix config and a translation integration config. The first
        // path missing either stops validation.
        try {
            // Declared outside the loop so that, once it ends, both hold the last path's configs,
            // which the job name and locale checks use.
            DalverixCloudConfig cloudConfig = null;
            MachineTranslationCloudConfig machineTranslationCloudConfig = null;
            for (String path : paths) {
                cloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, DalverixCloudConfig.class);
                if (cloudConfig == null) {
                    throw new DalverixValidationException(
                            "There is no Dalverix config associated with the resource=\"" + path + "\""
                    );
                }

                // The page's config is replaced by the resolver's result for this path and
                // projectUid, and only the replaced value is used afterwards.
                cloudConfig = cloudConfigResolver.getConfigByPath(cloudConfig, resourceResolver, path, projectUid);

                machineTranslationCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, path, MachineTranslationCloudConfig.class);
                if (machineTranslationCloudConfig == null) {
                    throw new DalverixValidationException(
                            "There is no translation integration config associated with the resource=\"" + path + "\""
                    );
                }
                // Feature checks run on the translation integration config of every path, not only
                // the last one.
                cloudConfigFeatureValidator.validate(machineTranslationCloudConfig);
            }

            String jobName = StringUtils.defaultIfEmpty(request.getParameter("jobName"), null);
            String jobUid = StringUtils.defaultIfEmpty(request.getParameter("jobUid"), null);
            // Empty jobName and jobUid values are turned into null before the uniqueness check.
            uniqueJobNameValidator.validate(jobName, cloudConfig, jobUid);

            // nullToEmpty covers an absent parameter. Empty codes are removed and duplicates
            // collapse, so de, de and "" become {de}, and an empty set is still handed to the
            // locale validator.
            String[] targetLocaleCodes = ArrayUtils.nullToEmpty(request.getParameterValues("targetLocaleCodes"));
            Set<String> targetLocaleCodesSet = new HashSet<>(Arrays.asList(targetLocaleCodes)).stream()
                    .filter(el -> !StringUtils.isEmpty(el)).collect(Collectors.toSet());
            targetLocalesValidator.validate(cloudConfig, targetLocaleCodesSet);

        } catch (DalverixException e) {
            // This also catches the DalverixValidationExceptions thrown above. Callers therefore
            // see "Config validation failed", with the specific message as the cause.
            throw new DalverixValidationException("Config validation failed", e);
        }
    }

    /**
     * Wraps child-page failures so that the caller's DalverixValidationException catch handles
     * them.
     */
    public void validateChildResourceConfig(String path, ResourceResolver resourceResolver) throws DalverixValidationException {
        try {
            cloudConfigChildPageValidator.validate(resourceResolver, path);
        } catch (DalverixException e) {
            throw new DalverixValidationException("Child resource config validation failed", e);
        }
    }

    protected void bindCloudConfigFeatureValidator(CloudConfigFeatureValidator cloudConfigFeatureValidator) {
        this.cloudConfigFeatureValidator = cloudConfigFeatureValidator;
    }

    /**
     * Clears the reference only when the instance that is leaving is the bound one.
     */
    protected void unbindCloudConfigFeatureValidator(CloudConfigFeatureValidator cloudConfigFeatureValidator) {
        if (this.cloudConfigFeatureValidator == cloudConfigFeatureValidator) {
            this.cloudConfigFeatureValidator = null;
        }
    }

    protected void bindUniqueJobNameValidator(UniqueJobNameValidator uniqueJobNameValidator) {
        this.uniqueJobNameValidator = uniqueJobNameValidator;
    }

    protected void unbindUniqueJobNameValidator(UniqueJobNameValidator uniqueJobNameValidator) {
        if (this.uniqueJobNameValidator == uniqueJobNameValidator) {
            this.uniqueJobNameValidator = null;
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

    protected void bindCloudConfigChildPageValidator(CloudConfigChildPageValidator cloudConfigChildPageValidator) {
        this.cloudConfigChildPageValidator = cloudConfigChildPageValidator;
    }

    protected void unbindCloudConfigChildPageValidator(CloudConfigChildPageValidator cloudConfigChildPageValidator) {
        if (this.cloudConfigChildPageValidator == cloudConfigChildPageValidator) {
            this.cloudConfigChildPageValidator = null;
        }
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    protected void unbindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        if (this.cloudConfigResolver == cloudConfigResolver) {
            this.cloudConfigResolver = null;
        }
    }
}
