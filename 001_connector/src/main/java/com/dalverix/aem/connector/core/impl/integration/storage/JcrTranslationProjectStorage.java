/*
 * OSGi service that finds a translation project by job id. It opens a service resource resolver
 * from the referenced factory and hands that resolver to the referenced TranslationProjectManager,
 * which does the lookup. The bind and unbind methods keep the factory and repository references
 * current. A login failure becomes a TranslationProjectException.
 */
package com.dalverix.aem.connector.core.impl.integration.storage;

import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.core.impl.integration.TranslationProjectStorage;

import java.util.Collections;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;

@Component
@Service
public class JcrTranslationProjectStorage implements TranslationProjectStorage {
    @Reference
    private SlingRepository repository;

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private TranslationProjectManager translationProjectManager;

    @Override
    public TranslationProject findProjectByJobId(String dalverixJobId) throws TranslationProjectException {
        try {
            // Each lookup opens a new service resource resolver with an empty authentication map.
            ResourceResolver resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap());

            // The job id is passed on unchanged, and a TranslationProjectException raised by the
            // manager reaches the caller as it is.
            return translationProjectManager.getProjectByTranslationJobId(resourceResolver, dalverixJobId);
        } catch (LoginException e) {
            // Sling throws LoginException when it cannot open a service resolver, for example when
            // no service user is mapped. Wrapping it means callers only handle
            // TranslationProjectException.
            throw new TranslationProjectException("Couldn't login to get resource resolver", e);
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // An identity check, so unbinding an old repository never clears a newer one.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // Same identity rule as for the repository: only the factory currently held is cleared.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
