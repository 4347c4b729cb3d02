/*
 * Resolves a platform file URI to the AEM translation job holding that translation object, then
 * has SyncTranslationInvoker run the sync workflow on the job's path. The AEM job id is the text
 * before the first colon. A service resource resolver, opened per call and closed on return, loads
 * the job, and the job's objects are checked for one whose id equals the whole file URI. Bad ids,
 * missing jobs or objects, and repository login failures surface as DalverixException; sync
 * failures do not, since the invoker only logs them.
 */
package com.dalverix.aem.connector.core.impl.integration.sync;

import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the platform's callback for one translated file: the file URI ("aemJobId:path") leads to
 * the AEM translation job holding that translation object, and the job is synced into the host.
 */
@Service(SyncTranslationJobHandler.class)
@Component
public class SyncTranslationJobHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncTranslationJobHandler.class);

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private TranslationProjectManager translationProjectManager;

    @Reference
    private SyncTranslationInvoker syncTranslationInvoker;

    public void syncTranslationObject(String fileUri) throws DalverixException {
        // substringBefore returns the whole string when there is no colon, so equality with
        // fileUri means no separator, and an empty id means the URI starts with a colon;
        // "job42:/content/site/en/page" gives "job42" while "/content/page" is rejected, and a
        // null fileUri is rejected too, since isEmpty treats null as empty.
        String aemJobId = StringUtils.substringBefore(fileUri, ":");
        if (StringUtils.isEmpty(aemJobId) || aemJobId.equals(fileUri)) {
            throw new DalverixException("Couldn't resolve fileUri=\"" + fileUri + "\"");
        }
        // No sub-service name is given, so the bundle's default service user mapping applies; the
        // resolver stays open through the sync because the invoker uses it to start and poll the
        // workflow.
        try (ResourceResolver resolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap())) {
            TranslationJob translationJob = translationProjectManager.getTranslationJobById(resolver, aemJobId);
            // The object id is the file URI returned on upload.
            if (translationJob.getTranslationObjects().stream().noneMatch(o -> fileUri.equals(o.getId()))) {
                // A job that exists but holds no object with this URI is refused instead of
                // syncing a job the file doesn't belong to.
                throw new DalverixException("Couldn't find translation object for fileUri=\"" + fileUri + "\"");
            }
            LOGGER.debug("Syncing translation job path=\"{}\" for fileUri=\"{}\"", translationJob.getResourcePath(), fileUri);
            // Blocks until the workflow has ended or the invoker stops waiting; any failure in
            // there is only logged, so this method then returns normally.
            syncTranslationInvoker.syncTranslationJobByPath(resolver, translationJob.getResourcePath());
        } catch (LoginException e) {
            throw new DalverixException("Failed to login into repository to sync fileUri=\"" + fileUri + "\"", e);
        } catch (TranslationProjectException e) {
            // Any TranslationProjectException raised in the try is reported as a missing
            // translation job, with the cause kept.
            throw new DalverixException("Couldn't find translation job for fileUri=\"" + fileUri + "\"", e);
        }
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    /**
     * Clears only when handed the instance currently held, so a late unbind of a replaced service
     * leaves the newer one in place.
     */
    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindTranslationProjectManager(TranslationProjectManager translationProjectManager) {
        this.translationProjectManager = translationProjectManager;
    }

    /**
     * Same identity check as for the resolver factory.
     */
    protected void unbindTranslationProjectManager(TranslationProjectManager translationProjectManager) {
        if (this.translationProjectManager == translationProjectManager) {
            this.translationProjectManager = null;
        }
    }

    protected void bindSyncTranslationInvoker(SyncTranslationInvoker syncTranslationInvoker) {
        this.syncTranslationInvoker = syncTranslationInvoker;
    }

    /**
     * Same identity check as for the resolver factory.
     */
    protected void unbindSyncTranslationInvoker(SyncTranslationInvoker syncTranslationInvoker) {
        if (this.syncTranslationInvoker == syncTranslationInvoker) {
            this.syncTranslationInvoker = null;
        }
    }
}
