/*
 * Reads and updates the connector's per-job translation data, keyed by an AEM translation job id.
 * Each public method opens its own service resource resolver from the referenced factory with an
 * empty authentication map, and closes it before returning. Calls that work on the project go
 * through consumeTranslationProject, which looks up the TranslationProject for the job id and
 * hands it to a lambda. The read methods pass their results out through one-element arrays, and
 * findTranslationJob picks the matching job inside the project. Job metadata reads and writes, and
 * object type lookup, call TranslationProjectManager and TranslationUtils directly with the
 * resolver.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationObject;
import com.dalverix.aem.connector.automation.impl.TranslationObjectType;
import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.automation.impl.TranslationUtils;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.DalverixFacade;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

@Component
@Service(TranslationDetailsManager.class)
public class TranslationDetailsManager {

    /**
     * Used in place of Consumer so that lambdas may throw the checked DalverixException.
     */
    @FunctionalInterface
    interface TranslationProjectConsumer {
        void apply(TranslationProject translationProject) throws DalverixException;
    }

    @Reference
    private TranslationProjectManager translationProjectManager;

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    /**
     * Builds the details from the job metadata stored for the job id, not from the project's job
     * list; a resource whose path is absent gives a null sourcePath. A failed metadata lookup and
     * a failed service login are both reported with the same could-not-find-project message, with
     * the cause attached.
     */
    public TranslationObjectDetails getTranslationObjectDetails(String aemTranslationJobId, DalverixFacade.Resource resource) throws DalverixException {
        try (ResourceResolver resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap())) {
            TranslationJobMetadata jobMetadata = translationProjectManager.
                    getTranslationJobMetadata(resourceResolver, aemTranslationJobId);
            return
                    TranslationObjectDetails.builder().
                            sourcePath(resource.getPath().orElse(null)).
                            aemTranslationJobId(aemTranslationJobId).
                            type(resource.getTranslationObjectType()).
                            aemTargetLanguage(jobMetadata.getAemTargetLanguage()).
                            aemSourceLanguage(jobMetadata.getAemSourceLanguage()).
                            dalverixJobUid(jobMetadata.getDalverixJobUid()).
                            dalverixBatchUid(jobMetadata.getDalverixBatchUid()).
                            configSourceLocaleCode(jobMetadata.getConfigSourceLocaleCode()).
                            dalverixProjectUid(jobMetadata.getDalverixProjectUid()).
                            autoAuthorize(jobMetadata.isAutoAuthorize()).
                            build();
        } catch (TranslationProjectException | LoginException ex) {
            throw new DalverixException(
                    String.format(
                            "Couldn't find translation project for aemTranslationJobId=\"%s\"",
                            aemTranslationJobId),
                    ex);
        }
    }

    /**
     * Details of the job's translation object with the given source path, read from the translation
     * project (the instant translation flow, which has no job metadata node).
     */
    public TranslationObjectDetails getTranslationObjectDetails(final String aemTranslationJobId, final String sourcePath) throws DalverixException {
        // A one-element array lets the lambda hand its result out, since a lambda cannot assign a
        // local variable. It is always filled unless the lambda throws, and in that case the
        // exception propagates instead of a value being returned.
        final TranslationObjectDetails[] details = new TranslationObjectDetails[1];
        consumeTranslationProject(aemTranslationJobId, translationProject -> {
            final TranslationJob translationJob = findTranslationJob(aemTranslationJobId, translationProject);
            // Takes the first non-null file type among the job's objects whose source path equals
            // sourcePath. StringUtils.equals is null-safe, so a null sourcePath matches objects
            // with a null path. If nothing matches, fileType is null.
            final String fileType = translationJob.getTranslationObjects().stream()
                    .filter(object -> StringUtils.equals(sourcePath, object.getSourcePath()))
                    .map(TranslationObject::getTranslationFileType)
                    .filter(Objects::nonNull)
                    .findFirst().orElse(null);
            // EnumUtils.getEnum returns null when fileType is null or does not exactly name a
            // TranslationObjectType constant, so type may be null while translationObjectFileType
            // still holds the raw string. The source language code is read only when the project
            // has a source language; otherwise it is null.
            details[0] = TranslationObjectDetails.builder().
                    sourcePath(sourcePath).
                    aemTranslationJobId(aemTranslationJobId).
                    type(EnumUtils.getEnum(TranslationObjectType.class, fileType)).
                    translationObjectFileType(fileType).
                    aemTargetLanguage(translationJob.getTargetLanguage()).
                    aemSourceLanguage(translationProject.getSourceLanguage() != null ? translationProject.getSourceLanguage().getCode() : null).
                    dalverixJobUid(translationProject.getJobUid()).
                    dalverixBatchUid(translationProject.getBatchUid()).
                    configSourceLocaleCode(translationProject.getConfigSourceLocaleCode()).
                    dalverixProjectUid(translationProject.getProjectUid()).
                    accountUid(translationProject.getAccountUid()).
                    autoAuthorize(translationProject.autoAuthorize()).
                    build();
        });
        return details[0];
    }

    /**
     * This setter and the three below only change the TranslationProject object looked up for the
     * job. No commit is called on the resolver here, and the resolver is closed when
     * consumeTranslationProject returns. Any DalverixException raised inside the lambda reaches
     * the caller unwrapped.
     */
    public void setTranslationProjectUid(final String aemTranslationJobId, final String projectUid) throws DalverixException {
        consumeTranslationProject(aemTranslationJobId, translationProject -> translationProject.setProjectUid(projectUid));
    }

    public void setTranslationProjectAccountUid(final String aemTranslationJobId, final String accountUid) throws DalverixException {
        consumeTranslationProject(aemTranslationJobId, translationProject -> translationProject.setAccountUid(accountUid));
    }

    public void setTranslationProjectJobUid(final String aemTranslationJobId, final String jobUid) throws DalverixException {
        consumeTranslationProject(aemTranslationJobId, translationProject -> translationProject.setJobUid(jobUid));
    }

    public void setTranslationProjectBatchUid(final String aemTranslationJobId, final String batchUid) throws DalverixException {
        consumeTranslationProject(aemTranslationJobId, translationProject -> translationProject.setBatchUid(batchUid));
    }

    /**
     * Collects the ids of the job's translation objects in the order the job lists them, dropping
     * null ids, and adds project-level settings. If the project has no job with this id,
     * findTranslationJob raises DalverixException.
     */
    public TranslationJobDetails getTranslationJobDetails(final String aemTranslationJobId) throws DalverixException {
        final TranslationJobDetails[] translationJobDetails = new TranslationJobDetails[1];
        consumeTranslationProject(aemTranslationJobId, translationProject -> {
            final TranslationJob translationJob = findTranslationJob(aemTranslationJobId, translationProject);
            final List<String> translationJobIds = translationJob.getTranslationObjects().stream()
                    .map(TranslationObject::getId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            translationJobDetails[0] = TranslationJobDetails.builder().
                    translationObjectIds(translationJobIds).
                    targetLanguage(translationJob.getTargetLanguage()).
                    configSourceLocaleCode(translationProject.getConfigSourceLocaleCode()).
                    projectUid(translationProject.getProjectUid()).
                    pseudo(translationProject.isPseudo()).
                    accountUid(translationProject.getAccountUid()).
                    build();
        });
        return translationJobDetails[0];
    }

    /**
     * Unlike most methods here, this one reports failures as TranslationProjectException. A failed
     * service login is wrapped with the job name and id. Exceptions from the manager itself are
     * not caught and pass through unchanged.
     */
    public void writeTranslationJobMetadata(
            final String aemTranslationJobName,
            final String aemTranslationJobId,
            final String aemSourceLanguage,
            final String aemTargetLanguage) throws TranslationProjectException {
        try (ResourceResolver resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap())) {
            translationProjectManager.writeTranslationJobMetadata(
                    resourceResolver,
                    aemTranslationJobName,
                    aemTranslationJobId,
                    aemSourceLanguage,
                    aemTargetLanguage);
        } catch (LoginException ex) {
            throw new TranslationProjectException(
                    String.format(
                            "Couldn't login into repository for writing translation job" +
                                    " metadata jobName=\"%s\", jobId=\"%s\"",
                            aemTranslationJobName,
                            aemTranslationJobId),
                    ex);
        }
    }

    /**
     * Resolves the type through TranslationUtils using a service resolver, and turns a null result
     * into a DalverixException that names the path and title. That exception is not caught by the
     * LoginException handler, so it reaches the caller directly, and try-with-resources still
     * closes the resolver.
     */
    public TranslationObjectType getObjectType(final com.adobe.granite.translation.api.TranslationObject obj)
            throws DalverixException {
        final String path = obj.getTranslationObjectSourcePath();
        final String title = obj.getTitle();
        try (ResourceResolver resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap())) {
            TranslationObjectType type = TranslationUtils.getTranslationObjectType(resourceResolver, obj);
            if (type == null) {
                throw new DalverixException(
                        String.format("Couldn't determine translation object type for path=\"%s\", title=\"%s\"", path, title));
            }
            return type;
        } catch (LoginException ex) {
            throw new DalverixException(
                    String.format("Couldn't login into repository for determining translation object type by path=\"%s\", title=\"%s\"", path, title),
                    ex);
        }
    }

    /**
     * Returns the first job in the project whose job id equals the given id; StringUtils.equals
     * treats two nulls as equal. When nothing matches, it throws DalverixException rather than
     * returning null.
     */
    private TranslationJob findTranslationJob(
            final String aemTranslationJobId,
            final TranslationProject translationProject) throws DalverixException {
        return translationProject.
                getTranslationJobs().
                stream().
                filter(job -> StringUtils.equals(aemTranslationJobId, job.getJobId())).
                findFirst().
                orElseThrow(() -> new DalverixException(String.format(
                        "Couldn't find translation job object for jobId='%s'",
                        aemTranslationJobId)));
    }

    /**
     * Runs consumer against the project that owns the job id, inside a service resolver. Project
     * lookup and login failures are wrapped into DalverixException together with the job id. A
     * DalverixException thrown by the consumer is not caught and propagates as it is. In every
     * case the finally block closes the resolver.
     */
    private void consumeTranslationProject(
            final String aemTranslationJobId,
            final TranslationProjectConsumer consumer) throws DalverixException {
        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap());
            TranslationProject translationProject = translationProjectManager.
                    getProjectByTranslationJobId(resourceResolver, aemTranslationJobId);
            consumer.apply(translationProject);
        } catch (TranslationProjectException | LoginException ex) {
            throw new DalverixException(
                    String.format(
                            "Couldn't find translation project for jobId=\"%s\"" ,
                            aemTranslationJobId),
                    ex);
        } finally {
            // The null check covers a failed login, where no resolver was assigned; a resolver
            // that is no longer live is left alone.
            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    /**
     * The matching unbind clears the field only when it is given the instance currently held, so
     * unbinding a replaced service does not wipe a newer binding.
     */
    protected void bindTranslationProjectManager(final TranslationProjectManager translationProjectManager) {
        this.translationProjectManager = translationProjectManager;
    }

    protected void unbindTranslationProjectManager(final TranslationProjectManager translationProjectManager) {
        if (this.translationProjectManager == translationProjectManager) {
            this.translationProjectManager = null;
        }
    }

    /**
     * Uses the same bind and unbind pattern for the factory that supplies every public method's
     * resolver.
     */
    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
