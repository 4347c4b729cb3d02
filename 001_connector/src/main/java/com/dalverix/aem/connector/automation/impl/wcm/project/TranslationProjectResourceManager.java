/*
 * Maps Dalverix translation jobs and projects onto JCR nodes under /content/projects. Date-named
 * folders hold new project folders and per-job metadata, and JCR-SQL2 queries find them again by
 * job ID or project title. Configuration read in activate sets the retry limits for job lookups
 * that poll an empty query, and the three automation flags that applyProjectCustomizations copies
 * onto a project's content node. Every public method takes the caller's ResourceResolver, whose
 * session runs the queries and saves; a service session from the bound SlingRepository only
 * creates missing project folders. getTranslationJobMetadata reads back what
 * writeTranslationJobMetadata stored and follows the saved project name to the project content and
 * its enclosing folder card.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import com.day.cq.commons.jcr.JcrUtil;
import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component that creates and locates the repository nodes behind Dalverix translation
 * projects under PROJECTS_ROOT. It also stores and reads per-job metadata and applies the
 * configured automation flags to new projects.
 */
@Service(value = TranslationProjectManager.class)
@Component(
    label = "Dalverix - Translation Project Manager (Touch)",
    description = "Entry point for any processing related to AEM translation project",
    metatype = true,
    immediate = true
)
public class TranslationProjectResourceManager implements TranslationProjectManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationProjectResourceManager.class);

    /**
     * Base of every query scope and folder path built here; getOrCreateFolder starts from this
     * node, so it must already exist in the session it is given.
     */
    public static final String PROJECTS_ROOT = "/content/projects";
    /**
     * Relative to PROJECTS_ROOT; createProjectFolderNode nests new project folders below it in
     * year/month/day folders.
     */
    private static final String DALVERIX_PROJECTS_ROOT = "dalverix-auto";
    /**
     * Placeholders are the search root and the escaped job ID; the first matching node is taken as
     * the translation job.
     */
    private static final String TRANSLATION_OBJECT_QUERY =
        "SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE('%s') and s.translationObjectID='%s'";

    /**
     * findProjectPath climbs from a job node until it meets a node with this resource type.
     */
    public static final String PROJECT_RESOURCE_TYPE =
        "cq/gui/components/projects/admin/card/projectcard";

    /**
     * getProjectContentNode matches only nodes with this resource type, so a folder with the same
     * title is not returned.
     */
    public static final String PROJECT_CONTENT_RESOURCE_TYPE =
        "cq/gui/components/projects/admin/card/projectcontent";

    /**
     * getOrCreateFolder writes this on every folder it creates, and hasType looks for it when
     * walking up from project content.
     */
    public static final String PROJECT_FOLDER_RESOURCE_TYPE =
        "cq/gui/components/projects/admin/card/foldercard";

    public static final String SLING_RESOURCE_TYPE_PROPERTY_NAME = "sling:resourceType";

    /**
     * Placeholders are the search root, the escaped jcr:title and the resource type, in that
     * order.
     */
    public static final String TRANSLATION_PROJECT_QUERY =
        "SELECT * FROM [nt:base] AS s WHERE ISDESCENDANTNODE('%s') and s.[jcr:title]='%s' and s.["
            + SLING_RESOURCE_TYPE_PROPERTY_NAME + "]='%s'";

    /**
     * applyProjectCustomizations overwrites these three only when the project content node already
     * has them.
     */
    public static final String TRANSLATION_AUTOMATIC_APPROVE_ENABLE_SETTING = "translationAutomaticApproveEnable";
    public static final String TRANSLATION_AUTOMATIC_DELETE_ENABLE_SETTING = "translationAutomaticDeleteLaunchEnable";
    public static final String TRANSLATION_AUTOMATIC_PROMOTE_LAUNCH_ENABLE_SETTING = "translationAutomaticPromoteLaunchEnable";

    /**
     * activate clamps the configured retry count into this range.
     */
    public static final int POLLING_RETRY_COUNT_MAX_VALUE = 50;
    public static final int POLLING_RETRY_COUNT_MIN_VALUE = 10;
    public static final int POLLING_RETRY_COUNT_DEFAULT_VALUE = 40;

    /**
     * getNodesWithRetries runs the query at most this value minus one times, so the default of 40
     * allows 39 attempts.
     */
    @Property(
        label = "Polling retry count",
        description = "Retry count for searching a project by job ID. Min " + POLLING_RETRY_COUNT_MIN_VALUE + ","
            + " max " + POLLING_RETRY_COUNT_MAX_VALUE,
        intValue = POLLING_RETRY_COUNT_DEFAULT_VALUE
    )
    public static final String POLLING_RETRY_COUNT_PROP = "polling.retry.count";

    /**
     * activate clamps the configured sleep into this range of milliseconds.
     */
    public static final int POLLING_RETRY_SLEEP_IN_MILLIS_MAX_VALUE = 500;
    public static final int POLLING_RETRY_SLEEP_IN_MILLIS_MIN_VALUE = 100;
    public static final int POLLING_RETRY_SLEEP_IN_MILLIS_DEFAULT_VALUE = 300;

    @Property(
        label = "Polling retry sleep period in ms",
        description = "Sleep periods between tries for searching a project by job ID in ms."
            + " Min " + POLLING_RETRY_SLEEP_IN_MILLIS_MIN_VALUE + "ms,"
            + " max " + POLLING_RETRY_SLEEP_IN_MILLIS_MAX_VALUE + "ms",
        intValue = POLLING_RETRY_SLEEP_IN_MILLIS_DEFAULT_VALUE
    )
    public static final String POLLING_RETRY_SLEEP_PROP = "polling.retry.sleep";

    /**
     * activate clamps this into its range; this class only returns it through
     * getPollingUploadComplete.
     */
    public static final int POLLING_UPLOAD_COMPLETE_IN_MINUTES_MAX_VALUE = 30;
    public static final int POLLING_UPLOAD_COMPLETE_IN_MINUTES_MIN_VALUE = 10;
    public static final int POLLING_UPLOAD_COMPLETE_IN_MINUTES_DEFAULT_VALUE = 20;

    @Property(
        label = "Polling upload complete period in minutes",
        description = "Polling periods between checks for uploading is completed in minutes."
            + " Min " + POLLING_UPLOAD_COMPLETE_IN_MINUTES_MIN_VALUE + "mins,"
            + " max " + POLLING_UPLOAD_COMPLETE_IN_MINUTES_MAX_VALUE + "mins",
        intValue = POLLING_UPLOAD_COMPLETE_IN_MINUTES_DEFAULT_VALUE
    )
    public static final String POLLING_UPLOAD_COMPLETE_PROP = "polling.upload.complete";

    public static final String AEM_SOURCE_LANGUAGE_CODE_PROPERTY_NAME = "aemSourceLanguageCode";
    public static final String AEM_TARGET_LANGUAGE_CODE_PROPERTY_NAME = "aemTargetLanguageCode";
    public static final String AEM_JOB_NAME_PROPERTY_NAME = "aemTranslationJobName";
    public static final String AEM_JOB_ID_PROPERTY_NAME = "aemTranslationJobId";
    public static final String AEM_USER_ID_PROPERTY_NAME = "aemUserId";
    public static final String AEM_PROJECT_NAME = "aemProjectName";

    public static final String TRANSLATION_JOB_METADATA_QUERY =
        "SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE('%s') and " +
            "s." + AEM_JOB_ID_PROPERTY_NAME + "='%s' ORDER BY s.'jcr:created' DESC";

    public static final String DALVERIX_METADATA_NODE_NAME = "dalverix-metadata";

    private static final boolean AUTO_APPROVE_ENABLE_DEFAULT_VALUE = true;
    @Property(
        label = "Enable Automatic Approve",
        description = "Enables / Disables automatic approve translation project feature.",
        boolValue = AUTO_APPROVE_ENABLE_DEFAULT_VALUE
    )
    public static final String AUTO_APPROVE_ENABLE_PROP = "translation.project.enable.approve";

    private static final boolean AUTO_DELETE_ENABLE_DEFAULT_VALUE = true;
    @Property(
        label = "Enable Automatic Delete",
        description = "Enables / Disables automatic delete translation project feature.",
        boolValue = AUTO_DELETE_ENABLE_DEFAULT_VALUE
    )
    public static final String AUTO_DELETE_ENABLE_PROP = "translation.project.enable.delete";

    private static final boolean AUTO_PROMOTE_LAUNCH_ENABLE_DEFAULT_VALUE = true;
    @Property(
        label = "Enable Automatic Promote Launch",
        description = "Enables / Disables automatic launch promote translation project feature.",
        boolValue = AUTO_PROMOTE_LAUNCH_ENABLE_DEFAULT_VALUE
    )
    public static final String AUTO_PROMOTE_LAUNCH_ENABLE_PROP = "translation.project.enable.promote.launch";

    /**
     * Set by activate after clamping and only read afterwards; the three booleans are copied onto
     * projects by applyProjectCustomizations.
     */
    private int pollingRetryCount;
    private int pollingRetrySleep;
    private int pollingUploadComplete;
    private boolean autoApproveEnable;
    private boolean autoDeleteEnable;
    private boolean autoPromoteLaunchEnable;

    /**
     * Used only by createInSeparateSession to open a service session.
     */
    @Reference
    private SlingRepository repository;

    /**
     * Used by OSGi, which injects the repository and then calls activate with the component
     * configuration.
     */
    public TranslationProjectResourceManager() {
    }

    /**
     * A manager adapted from a resolver (adapter factory); its callers still pass a resolver per call.
     */
    public TranslationProjectResourceManager(ResourceResolver resourceResolver, SlingRepository repository) {
        this.repository = repository;
        // An empty map makes activate take every default: 40 retries, 300 ms sleep, 20 minutes and
        // all three flags true.
        activate(java.util.Collections.emptyMap());
    }

    @SuppressWarnings("unused")
    @Activate
    protected void activate(Map<String, Object> properties) {
        // Missing or non-numeric values fall back to the default before clamping; for example, a
        // configured 5 becomes 10 and 80 becomes 50.
        this.pollingRetryCount = PropertiesUtil.toInteger(properties.get(POLLING_RETRY_COUNT_PROP),
            POLLING_RETRY_COUNT_DEFAULT_VALUE);
        this.pollingRetryCount = Math.max(this.pollingRetryCount, POLLING_RETRY_COUNT_MIN_VALUE);
        this.pollingRetryCount = Math.min(this.pollingRetryCount, POLLING_RETRY_COUNT_MAX_VALUE);

        this.pollingRetrySleep = PropertiesUtil.toInteger(properties.get(POLLING_RETRY_SLEEP_PROP),
            POLLING_RETRY_SLEEP_IN_MILLIS_DEFAULT_VALUE);
        // A configured 1000 ms becomes 500 and 50 ms becomes 100, which bounds how long one lookup
        // can block.
        this.pollingRetrySleep = Math.max(this.pollingRetrySleep, POLLING_RETRY_SLEEP_IN_MILLIS_MIN_VALUE);
        this.pollingRetrySleep = Math.min(this.pollingRetrySleep, POLLING_RETRY_SLEEP_IN_MILLIS_MAX_VALUE);

        this.pollingUploadComplete = PropertiesUtil.toInteger(properties.get(POLLING_UPLOAD_COMPLETE_PROP),
            POLLING_UPLOAD_COMPLETE_IN_MINUTES_DEFAULT_VALUE);
        this.pollingUploadComplete = Math.max(this.pollingUploadComplete, POLLING_UPLOAD_COMPLETE_IN_MINUTES_MIN_VALUE);
        this.pollingUploadComplete = Math.min(this.pollingUploadComplete, POLLING_UPLOAD_COMPLETE_IN_MINUTES_MAX_VALUE);

        // The flags are not range-checked; only a missing or unparsable value falls back to its
        // default of true.
        autoApproveEnable = PropertiesUtil.toBoolean(properties.get(AUTO_APPROVE_ENABLE_PROP),
            AUTO_APPROVE_ENABLE_DEFAULT_VALUE);

        autoDeleteEnable = PropertiesUtil.toBoolean(properties.get(AUTO_DELETE_ENABLE_PROP),
            AUTO_DELETE_ENABLE_DEFAULT_VALUE);

        autoPromoteLaunchEnable = PropertiesUtil.toBoolean(properties.get(AUTO_PROMOTE_LAUNCH_ENABLE_PROP),
            AUTO_PROMOTE_LAUNCH_ENABLE_DEFAULT_VALUE);
    }

    @Override
    public String createProjectFolder(
        ResourceResolver resourceResolver,
        TranslationProjectCreateOptions options
    ) throws TranslationProjectException {
        try {
            // Folder creation errors from the repository are wrapped, so callers see only
            // TranslationProjectException.
            return createProjectFolderNode(resourceResolver, options).getPath();
        } catch (RepositoryException e) {
            throw new TranslationProjectException("Failed to create project folder:", e);
        }
    }

    @Override
    public TranslationProject getProject(ResourceResolver resourceResolver, String aemTranslationProjectPath) {
        // resolve yields a non-existing resource instead of null for unknown paths, so only a
        // missing jcr:content child makes this method return null.
        Resource projectContentResource =
            resourceResolver.resolve(aemTranslationProjectPath).getChild(JcrConstants.JCR_CONTENT);
        if (null != projectContentResource) {
            return new TranslationProjectResource(projectContentResource);
        }
        return null;
    }

    @Override
    public TranslationProject getProjectByTranslationJobId(ResourceResolver resourceResolver, String aemTranslationJobId)
        throws TranslationProjectException {
        // Throws when no node carries the job ID after all retries, so the path lookup below
        // always has a node to start from.
        Node translationJobNode = getTranslationJobNode(resourceResolver, aemTranslationJobId);

        // The path of the nearest ancestor with the project card resource type; it throws if none
        // is found before the root.
        String projectPath = findProjectPath(translationJobNode);
        Resource projectResource = resourceResolver.getResource(projectPath);

        if (null == projectResource) {
            throw new TranslationProjectException(
                String.format("Couldn't find translation project by path=\"%s\"", projectPath)
            );
        }
        // The project is wrapped through its jcr:content child, matching what getProject returns
        // for a path.
        return new TranslationProjectResource(projectResource.getChild(JcrConstants.JCR_CONTENT));
    }

    @Override
    public TranslationJob getTranslationJobById(ResourceResolver resourceResolver, String aemTranslationJobId)
        throws TranslationProjectException {
        try {
            Node translationJobNode = getTranslationJobNode(resourceResolver, aemTranslationJobId);
            // Re-reads the queried node through the resolver so that the job is wrapped as a Sling
            // resource.
            Resource translationJobResource = resourceResolver.getResource(translationJobNode.getPath());
            return new TranslationJobResource(translationJobResource);
        } catch (RepositoryException e) {
            throw new TranslationProjectException(
                String.format("Couldn't get translation job resource by aemJobId=\"%s\"", aemTranslationJobId), e
            );
        }
    }

    // Doubles single quotes so a value can be used inside a JCR-SQL2 string literal.
    private static String escapeQueryLiteral(String value) {
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Shared by both job-ID lookups; it searches the whole projects tree and retries while the
     * query returns nothing.
     */
    @NotNull
    private Node getTranslationJobNode(ResourceResolver resourceResolver, String jobId)
        throws TranslationProjectException {
        try {
            Session session = resourceResolver.adaptTo(Session.class);
            if (null == session) {
                throw new TranslationProjectException("Couldn't take a repository session");
            }

            String queryString = String.format(
                TRANSLATION_OBJECT_QUERY,
                PROJECTS_ROOT, escapeQueryLiteral(jobId)
            );

            Query query = session.getWorkspace().getQueryManager().createQuery(queryString, "JCR-SQL2");
            // Because of polling, an unknown job ID throws below only after the full retry wait.
            NodeIterator nodes = getNodesWithRetries(jobId, query);

            if (null != nodes && nodes.hasNext()) {
                return nodes.nextNode();
            }

            throw new TranslationProjectException(
                String.format("Couldn't find translation job by aemJobId=\"%s\"", jobId)
            );

        } catch (RepositoryException e) {
            throw new TranslationProjectException(
                String.format("Failed to get translation job by aemJobId=\"%s\"", jobId), e
            );
        }
    }

    @NotNull
    private Node getProjectContentNode(ResourceResolver resourceResolver, String projectName)
        throws TranslationProjectException {
        try {
            Session session = resourceResolver.adaptTo(Session.class);
            if (null == session) {
                throw new TranslationProjectException("Couldn't take a repository session");
            }

            // The title is escaped like the job ID, so a project name containing a quote still
            // forms a valid literal.
            String queryString = String.format(
                TRANSLATION_PROJECT_QUERY,
                PROJECTS_ROOT, escapeQueryLiteral(projectName), PROJECT_CONTENT_RESOURCE_TYPE
            );

            Query query = session.getWorkspace().getQueryManager().createQuery(queryString, "JCR-SQL2");
            // Runs once with no retries, unlike the job lookups; if several projects share the
            // title, whichever the query returns first is used.
            NodeIterator nodes = query.execute().getNodes();

            if (null != nodes && nodes.hasNext()) {
                return nodes.nextNode();
            }

            throw new TranslationProjectException(
                String.format("Couldn't find translation project by name=\"%s\"", projectName)
            );

        } catch (RepositoryException e) {
            throw new TranslationProjectException(
                String.format("Failed to find translation project by name=\"%s\"", projectName), e
            );
        }
    }

    @Override
    public boolean applyProjectCustomizations(ResourceResolver resourceResolver, String projectPath) {
        // Built by appending, so projectPath is expected without a trailing slash.
        String projectContentPath = projectPath + "/" + JcrConstants.JCR_CONTENT;
        Resource projectContent = resourceResolver.resolve(projectContentPath);

        // Returns false while the project content does not exist yet, which lets a caller try
        // again later.
        if (ResourceUtil.isNonExistingResource(projectContent)) {
            LOGGER.warn("Project content path=\"{}\" haven't been created yet.", projectContentPath);
            return false;
        }

        Node projectContentNode = projectContent.adaptTo(Node.class);
        // A resource that exists but is not a node returns true, so it is not treated as pending.
        if (null == projectContentNode) {
            LOGGER.error("Project content path=\"{}\" is not a JCR node.", projectContentPath);
            return true;
        }

        try {
            // Each setting is checked before it is written; a missing one returns false before
            // commit, which leaves earlier property writes uncommitted in the resolver.
            if (!projectContentNode.hasProperty(TRANSLATION_AUTOMATIC_APPROVE_ENABLE_SETTING)) {
                LOGGER.warn("Project content path=\"{}\" doesn't have a property=\"{}\"",
                    projectContentPath, TRANSLATION_AUTOMATIC_APPROVE_ENABLE_SETTING);

                return false;
            }
            projectContentNode.setProperty(TRANSLATION_AUTOMATIC_APPROVE_ENABLE_SETTING, this.autoApproveEnable);

            if (!projectContentNode.hasProperty(TRANSLATION_AUTOMATIC_DELETE_ENABLE_SETTING)) {
                LOGGER.warn("Project content path=\"{}\" doesn't have a property=\"{}\"",
                    projectContentPath, TRANSLATION_AUTOMATIC_DELETE_ENABLE_SETTING);

                return false;
            }
            projectContentNode.setProperty(TRANSLATION_AUTOMATIC_DELETE_ENABLE_SETTING, this.autoDeleteEnable);

            if (!projectContentNode.hasProperty(TRANSLATION_AUTOMATIC_PROMOTE_LAUNCH_ENABLE_SETTING)) {
                LOGGER.warn("Project content path=\"{}\" doesn't have a property=\"{}\"",
                    projectContentPath, TRANSLATION_AUTOMATIC_PROMOTE_LAUNCH_ENABLE_SETTING);

                return false;
            }
            projectContentNode.setProperty(TRANSLATION_AUTOMATIC_PROMOTE_LAUNCH_ENABLE_SETTING,
                this.autoPromoteLaunchEnable);

            // Commits through the resolver only after all three flags were set, so the three
            // values are saved together.
            resourceResolver.commit();

            LOGGER.info("Project path=\"{}\" is customized successfully", projectPath);

        } catch (RepositoryException | PersistenceException e) {
            // Repository and persistence errors are only logged, and the method still returns
            // true.
            LOGGER.error("Failed to customize translation project path=\"{}\"", projectPath, e);
        }
        return true;
    }

    public int getPollingRetryCount() {
        return pollingRetryCount;
    }

    public int getPollingRetrySleep() {
        return pollingRetrySleep;
    }

    @Override
    public int getPollingUploadComplete() {
        return pollingUploadComplete;
    }

    @Override
    public void writeTranslationJobMetadata(
        ResourceResolver resourceResolver,
        String aemTranslationJobName,
        String aemTranslationJobId,
        String aemSourceLanguageCode,
        String aemTargetLanguageCode
    ) throws TranslationProjectException {

        // Takes everything before the last underscore, so "Campaign_fr_FR" gives "Campaign_fr"; a
        // name without an underscore is kept whole.
        String projectName = StringUtils.substringBeforeLast(aemTranslationJobName, "_");

        try {
            Session session = resourceResolver.adaptTo(Session.class);
            if (null == session) {
                throw new TranslationProjectException("Couldn't take a repository session");
            }

            // Produces a path of the form dalverix-metadata/yyyy/MM/dd, relative to
            // PROJECTS_ROOT. It is the same subtree getJobMetadataNode searches.
            String metadataFolder = generateDayOfTheYearFolderRelativePath(DALVERIX_METADATA_NODE_NAME);
            // Unlike project folders, these folders are created and saved through the caller's own
            // session.
            Node metadataFolderNode = getOrCreateFolder(session, metadataFolder);

            // The job ID is the node name, so writing again on the same day updates one node,
            // while another day creates a second node in its own date folder.
            Node jobNode = getOrCreateChildNodeByName(metadataFolderNode, aemTranslationJobId);
            JcrUtil.setProperty(jobNode, AEM_JOB_NAME_PROPERTY_NAME, aemTranslationJobName);
            JcrUtil.setProperty(jobNode, AEM_JOB_ID_PROPERTY_NAME, aemTranslationJobId);
            JcrUtil.setProperty(jobNode, AEM_SOURCE_LANGUAGE_CODE_PROPERTY_NAME, aemSourceLanguageCode);
            JcrUtil.setProperty(jobNode, AEM_TARGET_LANGUAGE_CODE_PROPERTY_NAME, aemTargetLanguageCode);
            JcrUtil.setProperty(jobNode, AEM_PROJECT_NAME, projectName);

            // Both timestamps receive the same value on every write, so the DESC order in the
            // metadata query puts the most recently written node first.
            Calendar now = Calendar.getInstance();
            JcrUtil.setProperty(jobNode, "jcr:lastModified", now);
            JcrUtil.setProperty(jobNode, "jcr:created", now);

            // One save persists all the job properties together; the folders were already saved by
            // getOrCreateFolder.
            session.save();
        } catch (RepositoryException e) {
            throw new TranslationProjectException(
                String.format("Failed to find translation job metadata by aemJobId=\"%s\"", aemTranslationJobId), e
            );
        }
    }

    @Override
    public TranslationJobMetadata getTranslationJobMetadata(
        ResourceResolver resourceResolver,
        String aemTranslationJobId
    ) throws TranslationProjectException {
        try {
            TranslationJobMetadata.TranslationJobMetadataBuilder metadataBuilder =
                TranslationJobMetadata.builder();

            // Throws when no metadata node appears within the retry budget, before any builder
            // value is used.
            Node jobMetadataNode = getJobMetadataNode(resourceResolver, aemTranslationJobId);

            metadataBuilder.aemJobId(aemTranslationJobId);
            // Missing language codes become empty strings, not null.
            metadataBuilder.aemSourceLanguage(
                JcrUtils.getStringProperty(jobMetadataNode, AEM_SOURCE_LANGUAGE_CODE_PROPERTY_NAME, ""));
            metadataBuilder.aemTargetLanguage(
                JcrUtils.getStringProperty(jobMetadataNode, AEM_TARGET_LANGUAGE_CODE_PROPERTY_NAME, ""));

            String projectName = JcrUtils.getStringProperty(jobMetadataNode, AEM_PROJECT_NAME, "");
            // Without a project name, only the job ID and languages are returned, and the
            // Dalverix UIDs stay unset.
            if (StringUtils.isBlank(projectName)) {
                return metadataBuilder.build();
            }

            // Throws if no project content node has the stored name as its jcr:title.
            Node projectContentNode = getProjectContentNode(resourceResolver, projectName);
            Node projectFolderNode = null;
            // Starts at the content node itself and walks up, stopping at the first folder card or
            // on reaching PROJECTS_ROOT, compared without case; reaching the root leaves
            // projectFolderNode null.
            Node traverseNode = projectContentNode;
            while (
                (projectFolderNode == null) &&
                    (!PROJECTS_ROOT.equalsIgnoreCase(traverseNode.getPath()))
                ) {
                if (hasType(traverseNode, PROJECT_FOLDER_RESOURCE_TYPE)) {
                    projectFolderNode = traverseNode;
                }
                traverseNode = traverseNode.getParent();
            }

            // Each UID is read from the project content first and from the folder card only when
            // the content value is blank, so a value on the content node wins.
            metadataBuilder.dalverixJobUid(
                getStringProperty(projectContentNode, projectFolderNode, "jobUid"));
            metadataBuilder.dalverixBatchUid(
                getStringProperty(projectContentNode, projectFolderNode, "batchUid"));
            metadataBuilder.configSourceLocaleCode(
                getStringProperty(projectContentNode, projectFolderNode, "configSourceLocaleCode"));
            metadataBuilder.dalverixProjectUid(
                getStringProperty(projectContentNode, projectFolderNode, "projectUid"));
            // parseBoolean gives false for null, so autoAuthorize is false when neither node has
            // the property; the boolean written on the folder reads back as "true" or "false".
            metadataBuilder.autoAuthorize(
                Boolean.parseBoolean(getStringProperty(projectContentNode, projectFolderNode, "autoAuthorize")));

            return metadataBuilder.build();
        } catch (RepositoryException ex) {
            throw new TranslationProjectException(
                String.format("Couldn't find translation job metadata by aemJobId=\"%s\"", aemTranslationJobId)
            );
        }
    }

    /**
     * Returns null when both nodes are null or neither has the property; a blank value on node1
     * counts as missing.
     */
    private String getStringProperty(Node node1, Node node2, String propertyName) throws RepositoryException {
        String propertyValue = null;

        if (null != node1) {
            propertyValue = JcrUtils.getStringProperty(node1, propertyName, null);
        }

        if (StringUtils.isBlank(propertyValue) && (null != node2)) {
            return JcrUtils.getStringProperty(node2, propertyName, null);
        }

        return propertyValue;
    }

    /**
     * Compares without case; a node without sling:resourceType never matches, because
     * equalsIgnoreCase is false for null.
     */
    private boolean hasType(Node node, String type) throws RepositoryException {
        return (type != null) && type.equalsIgnoreCase(
            JcrUtils.getStringProperty(node, SLING_RESOURCE_TYPE_PROPERTY_NAME, null)
        );
    }

    /**
     * Looks up by name first, so repeated calls for the same job ID reuse one child instead of
     * adding a same-named sibling.
     */
    @NotNull
    private static Node getOrCreateChildNodeByName(Node parentNode, String childName) throws RepositoryException {
        if (!parentNode.hasNode(childName)) {
            return parentNode.addNode(childName, JcrConstants.NT_UNSTRUCTURED);
        }
        return parentNode.getNode(childName);
    }

    /**
     * Polls like the job-node lookup, so a job whose metadata has not been written yet waits out
     * the full retry budget.
     */
    private Node getJobMetadataNode(
        ResourceResolver resourceResolver,
        String jobId
    ) throws TranslationProjectException {

        try {
            Session session = resourceResolver.adaptTo(Session.class);
            if (null == session) {
                throw new TranslationProjectException("Couldn't take a repository session");
            }

            // Only the dalverix-metadata subtree is searched, which is where
            // writeTranslationJobMetadata stores job nodes.
            String queryString = String.format(
                TRANSLATION_JOB_METADATA_QUERY,
                PROJECTS_ROOT + "/" + DALVERIX_METADATA_NODE_NAME, escapeQueryLiteral(jobId)
            );

            Query query = session.getWorkspace().getQueryManager().createQuery(queryString, "JCR-SQL2");
            NodeIterator nodes = getNodesWithRetries(jobId, query);

            // With the DESC order the first hit is the newest metadata node for the job.
            if ((null != nodes) && nodes.hasNext()) {
                return nodes.nextNode();
            }

            throw new TranslationProjectException(
                String.format("Couldn't find translation job metadata by aemJobId=\"%s\"", jobId)
            );

        } catch (RepositoryException e) {
            throw new TranslationProjectException(
                String.format("Failed to find translation job metadata by aemJobId=\"%s\"", jobId), e
            );
        }
    }

    /**
     * Starting the counter at 1 gives pollingRetryCount minus one attempts; at the default values
     * that is 39 attempts with 300 ms sleeps, about 11.7 s, and at the maxima 49 × 500 ms is 24.5
     * s.
     */
    private NodeIterator getNodesWithRetries(String jobId, Query query) {
        int retryCounter = 1;
        NodeIterator nodeIterator = null;
        try {
            while (retryCounter < pollingRetryCount) {
                try {
                    LOGGER.info("Going to find Translation job node by aemJobId=\"{}\"", jobId);
                    // Each pass re-executes the same Query object, so results saved since the
                    // previous attempt can appear.
                    nodeIterator = query.execute().getNodes();
                } catch (RepositoryException e) {
                    LOGGER.error("Failed to find translation AEM job by id=\"{}\"", jobId, e);
                    // A failed execution ends polling at once; on the first pass this returns
                    // null, which callers treat as not found.
                    return nodeIterator;
                }
                if (nodeIterator.hasNext()) {
                    return nodeIterator;
                }
                retryCounter++;
                // The sleep follows each empty result, including the last, so a job that is never
                // found costs the full wait.
                Thread.sleep(this.pollingRetrySleep);
            }
        } catch (InterruptedException ex) {
            // An interrupt during sleep returns the last empty iterator, which callers report as
            // not found.
            LOGGER.error("Thread is interrupted on retrying to find Translation Job node", ex);
            return nodeIterator;
        }
        return nodeIterator;
    }

    /**
     * The search starts at the job node itself, so a job node that is itself a project card
     * returns its own path.
     */
    private String findProjectPath(Node translationObjectNode) throws TranslationProjectException {
        Node seekNode = translationObjectNode;
        String translationObjectNodePath = null;
        try {
            translationObjectNodePath = translationObjectNode.getPath();

            while (
                (null != seekNode) &&
                    !PROJECT_RESOURCE_TYPE.equalsIgnoreCase(
                        JcrUtils.getStringProperty(seekNode, SLING_RESOURCE_TYPE_PROPERTY_NAME, "")
                    )
                ) {
                // In JCR, getParent on the root throws instead of returning null, so a branch
                // without a project card ends in the catch below with the same message.
                seekNode = seekNode.getParent();
            }

            if (null != seekNode) {
                return seekNode.getPath();
            }
        } catch (RepositoryException ex) {
            throw new TranslationProjectException(
                String.format("Couldn't find translation project for node \"%s\"", translationObjectNodePath)
            );
        }

        throw new TranslationProjectException(
            String.format("Couldn't find translation project for node \"%s\"", translationObjectNodePath)
        );
    }

    /**
     * The folder hierarchy is created through a service session. The Dalverix properties are then
     * written and saved through the caller's session.
     */
    private Node createProjectFolderNode(
        ResourceResolver resourceResolver,
        TranslationProjectCreateOptions options
    ) throws RepositoryException {

        Session session = resourceResolver.adaptTo(Session.class);
        // New project folders go under dalverix-auto/yyyy/MM/dd, a separate subtree from the
        // metadata folders.
        String projectFolderRelativePath = generateDayOfTheYearFolderRelativePath(DALVERIX_PROJECTS_ROOT);
        // The title plus time of day keeps folder names distinct within one day folder, down to
        // the millisecond.
        String folderName = generateProjectFolderNodeName(options.getTitle());
        // Returns a node from the caller's session, so the property writes below go into that
        // session.
        Node projectFolderNode = createInSeparateSession(session, projectFolderRelativePath + "/" + folderName);

        // These writes stay pending until the save below; getStringProperty in the metadata
        // read-back reads jobUid, batchUid, configSourceLocaleCode, projectUid and autoAuthorize.
        projectFolderNode.setProperty("jobUid", options.getJobUid());
        projectFolderNode.setProperty("batchUid", options.getBatchUid());
        projectFolderNode.setProperty("configSourceLocaleCode", options.getConfigSourceLocaleCode());
        projectFolderNode.setProperty(AEM_USER_ID_PROPERTY_NAME, options.getUserId());
        projectFolderNode.setProperty("projectUid", options.getProjectUid());
        projectFolderNode.setProperty("pseudo", options.isPseudo());
        projectFolderNode.setProperty("autoAuthorize", options.isAutoAuthorize());
        projectFolderNode.setProperty("customFields", options.getCustomFields());
        projectFolderNode.setProperty("dalverixTriggerSource", options.getDalverixTriggerSource());
        // Written only when set, as a Calendar, because DateUtils.toCalendar converts the Date.
        if (options.getDalverixLastSeenPublishedAt() != null) {
            projectFolderNode.setProperty("dalverixLastSeenPublishedAt", DateUtils.toCalendar(options.getDalverixLastSeenPublishedAt()));
        }

        // Saves the Dalverix properties under the caller's identity after the service session has
        // already saved the folders.
        session.save();

        LOGGER.info(
            "Created projectFolder=\"{}\" with the following options: {}",
            projectFolderNode.getPath(), options
        );

        return projectFolderNode;
    }

    private static final int PROJECT_FOLDER_LENGTH_LIMIT = 51;
    private static final String DALVERIX_TIME_FORMAT = "HH-mm-ss-S";

    /**
     * For example, a 60-character title keeps its first 51 characters, then gets "-" and the
     * current time as hours, minutes, seconds and milliseconds.
     */
    private static String generateProjectFolderNodeName(String title) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat timeOfTheDay = new SimpleDateFormat(DALVERIX_TIME_FORMAT);
        String nodeName =
            (StringUtils.length(title) > PROJECT_FOLDER_LENGTH_LIMIT) ? StringUtils.left(title, PROJECT_FOLDER_LENGTH_LIMIT) : title;
        nodeName = nodeName + "-" + timeOfTheDay.format(new Date());
        // createValidName makes the name a legal JCR node name, so characters in the title that
        // are not allowed there are replaced.
        return JcrUtil.createValidName(nodeName);
    }

    private static final String DALVERIX_DAY_OF_THE_YEAR_FORMAT = "yyyy/MM/dd";

    private static String generateDayOfTheYearFolderRelativePath(String name) {
        SimpleDateFormat dayOfTheYear = new SimpleDateFormat(DALVERIX_DAY_OF_THE_YEAR_FORMAT);
        // For example, "dalverix-auto" becomes "dalverix-auto/yyyy/MM/dd" with the current date
        // in the JVM default time zone.
        return (name + "/" + dayOfTheYear.format(new Date()));
    }

    /**
     * If the caller's session already sees the path, that node is returned and no service session
     * is opened; the same title at the same millisecond therefore reuses one folder.
     */
    private Node createInSeparateSession(Session session, String path) throws RepositoryException {
        if (session.nodeExists(PROJECTS_ROOT + "/" + path)) {
            return session.getNode(PROJECTS_ROOT + "/" + path);
        }
        // Null subservice and null workspace log in with the bundle's default service mapping and
        // workspace.
        Session serviceSession = repository.loginService(null, null);
        try {
            Node folderNode = getOrCreateFolder(serviceSession, path);
            // refresh(true) keeps the caller's pending changes and makes the folders saved by the
            // service session visible before the lookup by path.
            session.refresh(true);
            return session.getNode(folderNode.getPath());
        } finally {
            // The service session is always logged out; only the caller's session keeps a
            // reference to the folder node.
            serviceSession.logout();
        }
    }

    /**
     * Walks the path below PROJECTS_ROOT one segment at a time and saves after each new folder, so
     * a failure can leave earlier levels created.
     */
    private static Node getOrCreateFolder(Session session, String path) throws RepositoryException {
        // Blank and whitespace-only segments are dropped, so "a//b/ " gives the two segments "a"
        // and "b".
        List<String> segments = Arrays.stream(StringUtils.split(path, '/'))
            .map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toList());

        Node node = session.getNode(PROJECTS_ROOT);
        for (String nextNodeName : segments) {
            try {
                // Creating the folder first and handling the failure keeps a second concurrent
                // writer from failing when the folder already exists.
                Node child = node.addNode(nextNodeName, "sling:OrderedFolder");
                child.setProperty(SLING_RESOURCE_TYPE_PROPERTY_NAME, PROJECT_FOLDER_RESOURCE_TYPE);
                child.setProperty("jcr:title", nextNodeName);
                session.save();
            } catch (RepositoryException e) {
                // If the child exists, the failure is treated as already created and
                // refresh(false) discards the failed add; any other failure is rethrown.
                if (node.hasNode(nextNodeName)) {
                    session.refresh(false);
                } else {
                    throw e;
                }
            }

            // Re-reads the child by name, so the next segment hangs under the saved node whichever
            // branch ran.
            node = node.getNode(nextNodeName);
        }
        return node;
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // Clears the field only when the unbound instance is the one held, so a stale unbind does
        // not drop a newer binding.
        if (this.repository == repository) {
            this.repository  = null;
        }
    }
}
