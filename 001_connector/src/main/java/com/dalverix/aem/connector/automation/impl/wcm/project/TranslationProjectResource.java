/*
 * Wraps a project's content resource in the repository as a TranslationProject, reading and
 * writing its properties through Sling value maps. Many getters look first in the content
 * resource's own properties and fall back to the same property on the project folder two levels
 * up, so a folder can give defaults to every project inside it. Setters write only to the content
 * resource and commit the resource resolver right away through save, logging rather than throwing
 * when the commit fails. Translation jobs are found as pod resources under the dashboard's gadgets
 * child and handed to TranslationJobResource.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationProject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TranslationProjectResource implements TranslationProject {
    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationProjectResource.class);

    public static final String TITLE_PROP = "jcr:title";
    private static final String SOURCE_LOCALE_CODE_PROP = "sourceLanguage";
    private static final String TARGET_LOCALE_CODE_PROP = "destinationLanguage";
    public static final String BATCH_UID_PROP = "batchUid";
    public static final String JOB_UID_PROP = "jobUid";
    public static final String CONFIG_SOURCE_LOCALE_CODE_PROP = "configSourceLocaleCode";
    private static final String CQ_CONF_PROP = "cq:conf";
    private static final String ROLE_OWNER_PROP = "role_owner";
    private static final String ROLE_OBSERVER_PROP = "role_observer";

    public static final String PROJECT_UID_PROP = "projectUid";
    public static final String ACCOUNT_UID_PROP = "accountUid";
    public static final String PSEUDO_PROP = "pseudo";
    private static final String AUTO_AUTHORIZE_PROP = "autoAuthorize";
    /**
     * Shares the property name that TranslationProjectResourceManager names, so this class reads
     * the same user key.
     */
    private static final String AEM_USER_ID_PROP = TranslationProjectResourceManager.AEM_USER_ID_PROPERTY_NAME;
    private static final String CUSTOM_FIELDS_PROP = "customFields";
    private static final String TRIGGER_SOURCE_PROP = "dalverixTriggerSource";
    private static final String LAST_SEEN_PUBLISHED_AT_PROP = "dalverixLastSeenPublishedAt";

    /**
     * The project's content node; its parent is the project resource whose path and role
     * properties are read, and its grandparent is the folder used for fallbacks.
     */
    private final Resource projectContentResource;
    private final ModifiableValueMap projectProperties;
    /**
     * Fallback source for the getters; this class never writes to it.
     */
    private final ModifiableValueMap projectFolderProperties;
    private final ResourceResolver resourceResolver;

    /**
     * Needs the content resource to have a parent and a grandparent, else the getParent chain
     * throws NullPointerException; both value maps and the resolver are taken once here and shared
     * by every later call.
     */
    TranslationProjectResource(Resource projectContentResource) {
        this.projectContentResource = projectContentResource;
        projectProperties = projectContentResource.adaptTo(ModifiableValueMap.class);
        Resource projectFolderResource = projectContentResource.getParent().getParent(); // projectContentResource -> parent -> projectFolderResource
        projectFolderProperties = projectFolderResource.adaptTo(ModifiableValueMap.class);
        resourceResolver = projectContentResource.getResourceResolver();
    }

    @Override
    public String getTitle() {
        return projectProperties.get(TITLE_PROP, String.class);
    }

    @Override
    public Language getSourceLanguage() {
        return Language.forCode(projectProperties.get(SOURCE_LOCALE_CODE_PROP, String.class));
    }

    @Override
    public Collection<Language> getTargetLanguages() {
        // A missing property yields the empty-array default, so the result is an empty list; each
        // stored code, for example ["de", "fr"], becomes one Language through Language.forCode, in
        // stored order.
        return Arrays.asList(projectProperties.get(TARGET_LOCALE_CODE_PROP, new String[]{})).stream()
                .map(Language::forCode)
                .collect(Collectors.toList());
    }

    @Override
    public String getPath() {
        // Returns the project resource's path, one level above the content resource, not the
        // content path itself.
        return projectContentResource.getParent().getPath();
    }

    @Override
    public String getBatchUid() {
        // The folder value is computed first and passed as the default, so it is returned only
        // when the project has no batchUid; with no project value and folder value b1 the result
        // is b1, and null when neither has one.
        return projectProperties.get(BATCH_UID_PROP, projectFolderProperties.get(BATCH_UID_PROP, String.class));
    }

    @Override
    public String getJobUid() {
        return projectProperties.get(JOB_UID_PROP, projectFolderProperties.get(JOB_UID_PROP, String.class));
    }

    @Override
    public String getProjectUid() {
        return projectProperties.get(PROJECT_UID_PROP, projectFolderProperties.get(PROJECT_UID_PROP, String.class));
    }

    @Override
    public String getAccountUid() {
        return projectProperties.get(ACCOUNT_UID_PROP, projectFolderProperties.get(ACCOUNT_UID_PROP, String.class));
    }

    @Override
    public void setProjectUid(String projectUid) {
        // Setters touch only the project's map, so passing null removes the project's own value
        // and later getters fall back to the folder's value instead of returning null.
        setOrRemove(PROJECT_UID_PROP, projectUid);
    }

    @Override
    public void setAccountUid(String accountUid) {
        setOrRemove(ACCOUNT_UID_PROP, accountUid);
    }

    private void setOrRemove(String name, String value) {
        if (value == null) {
            projectProperties.remove(name);
        } else {
            projectProperties.put(name, value);
        }
        // Commits at once, so each setter call is persisted on its own.
        save();
    }

    @Override
    public void setJobUid(String jobUid) {
        if (jobUid == null) {
            projectProperties.remove(JOB_UID_PROP);
        } else {
            projectProperties.put(JOB_UID_PROP, jobUid);
        }
        save();
    }

    @Override
    public void setBatchUid(String batchUid) {
        if (batchUid == null) {
            projectProperties.remove(BATCH_UID_PROP);
        } else {
            projectProperties.put(BATCH_UID_PROP, batchUid);
        }
        save();
    }

    @Override
    public String getCqConf() {
        return projectProperties.get(CQ_CONF_PROP, String.class);
    }

    @Override
    public String getRoleOwner() {
        // Role properties are read from the project resource, the content resource's parent, not
        // from the content map or the folder.
        return projectContentResource.getParent().getValueMap().get(ROLE_OWNER_PROP, String.class);
    }

    @Override
    public String getRoleObserver() {
        return projectContentResource.getParent().getValueMap().get(ROLE_OBSERVER_PROP, String.class);
    }

    @Override
    public Collection<TranslationJob> getTranslationJobs() {
        // A missing dashboard/gadgets child means a project with no jobs, so an empty list is
        // returned rather than null.
        Resource gadgetsResource = projectContentResource.getChild("dashboard/gadgets");
        if (gadgetsResource == null) {
            return Collections.emptyList();
        }
        // Only direct children of the gadgets resource whose type is the translation job pod are
        // kept; each becomes a new TranslationJobResource, in child order.
        return StreamSupport.stream(gadgetsResource.getChildren().spliterator(), false)
                .filter(resource -> resource.isResourceType("cq/gui/components/projects/admin/pod/translationjobpod"))
                .map(TranslationJobResource::new)
                .collect(Collectors.toList());
    }

    /*
     * Checks for the setting in the project first and, if it is not there, in the project folder.
     * If it isn't there either then the source language is used as a fallback.
     */
    @Override
    public String getConfigSourceLocaleCode() {
        return projectProperties.get(CONFIG_SOURCE_LOCALE_CODE_PROP,
                projectFolderProperties.get(CONFIG_SOURCE_LOCALE_CODE_PROP,
                        projectProperties.get(SOURCE_LOCALE_CODE_PROP, String.class)));
    }

    /*
     * If the setting is not found in the project, look in the folder. Only if the folder's setting is not
     * found either do we assume no pseudo translation.
     */
    @Override
    public boolean isPseudo() {
        return projectProperties.get(PSEUDO_PROP, projectFolderProperties.get(PSEUDO_PROP, false));
    }

    /*
     * If the setting is not found in the project, look in the folder. Only if the folder's setting is not
     * found either do we assume no auto authorize.
     */
    @Override
    public boolean autoAuthorize() {
        return projectProperties.get(AUTO_AUTHORIZE_PROP, projectFolderProperties.get(AUTO_AUTHORIZE_PROP, false));
    }

    @Override
    public String getUserId() {
        return projectProperties.get(AEM_USER_ID_PROP, projectFolderProperties.get(AEM_USER_ID_PROP, String.class));
    }

    @Override
    public String getCustomFields() {
        return projectProperties.get(CUSTOM_FIELDS_PROP, projectFolderProperties.get(CUSTOM_FIELDS_PROP, String.class));
    }

    @Override
    public String getDalverixTriggerSource() {
        return projectProperties.get(TRIGGER_SOURCE_PROP, projectFolderProperties.get(TRIGGER_SOURCE_PROP, String.class));
    }

    @Override
    public Date getDalverixLastSeenPublishedAt() {
        // The project's Date wins when present, otherwise the folder's is returned, and null when
        // neither holds one.
        Date projectValue = projectProperties.get(LAST_SEEN_PUBLISHED_AT_PROP, Date.class);
        return projectValue != null ? projectValue : projectFolderProperties.get(LAST_SEEN_PUBLISHED_AT_PROP, Date.class);
    }

    /**
     * Commits every pending change on the shared resource resolver, not only the one just made; a
     * PersistenceException is logged and swallowed, so callers get no sign that the write did not
     * persist.
     */
    private void save() {
        try {
            resourceResolver.commit();
        } catch (PersistenceException e) {
            LOGGER.error("Failed to save changes.", e);
        }
    }
}
