/*
 * Wraps a translation job pod resource as a TranslationJob, reading and writing its status, poller
 * action, target language and job ID through the resource's ModifiableValueMap. Child translation
 * objects are found with a JCR-SQL2 query for descendants of the translation object resource type,
 * and each hit is wrapped in a TranslationObjectResource. setCurrentPollerAction only changes the
 * value map and nothing here commits, so the caller must commit the resource resolver for it to be
 * saved. Instances are built by TranslationJobResourceAdapterFactory.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import com.adobe.granite.translation.api.TranslationConstants;
import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationObject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.commons.lang3.EnumUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TranslationJobResource implements TranslationJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationJobResource.class);

    private static final String TRANSLATION_STATUS_PROP = "translationStatus";
    private static final String CURRENT_POLLER_ACTION_PROP = "currentPollerAction";
    private static final String TARGET_LANGUAGE_PROP = "destinationLanguage";
    private static final String JOB_ID_PROP = "translationObjectID";
    static final String RESOURCE_TYPE = "cq/gui/components/projects/admin/pod/translationjobpod";
    /**
     * The first %s takes the job resource path and the second takes the translation object
     * resource type, so only nodes below this job with that type match.
     */
    private static final String TRANSLATION_OBJECT_QUERY =
            "SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE('%s') and s.[sling:resourceType]='%s'";

    private final Resource resource;
    private final ModifiableValueMap translationJobProperties;

    TranslationJobResource(Resource resource) {
        this.resource = resource;
        // Assumes the resource adapts to ModifiableValueMap, for example when the session may
        // write to it; a null here makes every property accessor below throw.
        this.translationJobProperties = resource.adaptTo(ModifiableValueMap.class);
    }

    @Override
    public TranslationConstants.TranslationStatus getStatus() {
        final String translationStatus = translationJobProperties.get(TRANSLATION_STATUS_PROP, String.class);
        // EnumUtils returns null instead of throwing when the property is absent or is not an
        // exact constant name, so callers must handle a null status.
        return EnumUtils.getEnum(TranslationConstants.TranslationStatus.class, translationStatus);
    }

    @Override
    public Collection<TranslationObject> getTranslationObjects() {
        try {
            final ResourceResolver resourceResolver = resource.getResourceResolver();
            final Session session = resourceResolver.adaptTo(Session.class);
            // Without a JCR session no query can run, so the job is treated as having no
            // translation objects.
            if (session == null) {
                LOGGER.error("Couldn't take a repository session.");
                return Collections.emptyList();
            }
            final String queryString = String.format(
                    TRANSLATION_OBJECT_QUERY, resource.getPath(), TranslationObjectResource.RESOURCE_TYPE
            );
            final Query query = session.getWorkspace().getQueryManager().createQuery(queryString, Query.JCR_SQL2);
            final NodeIterator nodes = query.execute().getNodes();
            final List<Resource> translationResources = new LinkedList<>();
            while (nodes != null && nodes.hasNext()) {
                final Node node = nodes.nextNode();
                // A node the query returned but the resolver cannot resolve is logged and skipped,
                // so one bad hit does not drop the rest.
                final Resource translationResource = resourceResolver.getResource(node.getPath());
                if (translationResource == null) {
                    LOGGER.error("Couldn't find translation object by path=\"{}\"", node.getPath());
                    continue;
                }
                translationResources.add(translationResource);
            }
            return translationResources.stream()
                    .map(TranslationObjectResource::new)
                    .collect(Collectors.toList());
        } catch (RepositoryException e) {
            LOGGER.error(
                    "Couldn't take translation objects for translation job \"{}\"", resource.getPath(), e
            );
            return Collections.emptyList();
        }
    }

    @Override
    public String getCurrentPollerAction() {
        return translationJobProperties.get(CURRENT_POLLER_ACTION_PROP, String.class);
    }

    @Override
    public void setCurrentPollerAction(String action) {
        // The value is only staged in the map, and it is lost unless the resolver is committed.
        translationJobProperties.put(CURRENT_POLLER_ACTION_PROP, action);
    }

    @Override
    public String getResourcePath() {
        return resource.getPath();
    }

    @Override
    public String getTargetLanguage() {
        return translationJobProperties.get(TARGET_LANGUAGE_PROP, String.class);
    }

    @Override
    public String getJobId() {
        // Reads translationObjectID, the same property name TranslationObjectResource uses for its
        // own ID.
        return translationJobProperties.get(JOB_ID_PROP, String.class);
    }
}
