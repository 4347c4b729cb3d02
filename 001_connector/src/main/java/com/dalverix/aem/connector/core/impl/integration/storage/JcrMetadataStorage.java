/*
 * Stores translation job metadata as JCR nodes under /etc/dalverix/data and resolves file URIs
 * back to resource paths, languages and uids. createJob files each job under year/month/day
 * folders and a two-character subfolder, then returns the job node's identifier; the other job
 * methods pass that identifier to getNodeByIdentifier. createFile adds "file" children holding the
 * resource id and the URI "jobId:resourceId", and the file-URI queries find them by searching
 * beneath the root. Each repository method opens its own service session, logs it out in finally
 * and turns RepositoryException into DalverixException. The four services arrive through the bind
 * and unbind methods.
 */
package com.dalverix.aem.connector.core.impl.integration.storage;

import com.day.cq.commons.jcr.JcrUtil;
import com.google.common.base.Optional;
import com.dalverix.aem.connector.core.FileUriResolver;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;
import com.dalverix.aem.connector.automation.impl.TranslationProjectManager;
import com.dalverix.aem.connector.core.impl.integration.MetadataStorage;
import com.dalverix.aem.connector.core.impl.integration.ResourceNamespaceResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the job metadata store and the file URI resolver, so the URIs that createFile
 * writes are the ones the lookups here parse and query.
 */
@Service
@Component
public class JcrMetadataStorage implements MetadataStorage, FileUriResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(JcrMetadataStorage.class);

    private static final String ETC = "/etc";
    /**
     * Kept apart from ETC because createJob creates the folders relative to the existing /etc
     * node.
     */
    private static final String RELATIVE_DALVERIX_DATA_PATH = "dalverix/data";
    /**
     * Resolves to "/etc/dalverix/data". The file-URI queries search only beneath it, so job nodes
     * must stay under this root.
     */
    public static final String ROOT_PATH = ETC + "/" + RELATIVE_DALVERIX_DATA_PATH;
    private static final String SOURCE_LANGUAGE_PROP = "sourceLanguage";
    public static final String TARGET_LANGUAGE_PROP = "targetLanguage";
    /**
     * createJob writes it with the same value as targetLanguage, and only getJobTargetLanguage
     * reads it.
     */
    @Deprecated
    private static final String LANGUAGE_PROP = "language";
    private static final String FILE_URI_PROP = "fileUri";

    /**
     * Holds whatever resource id createFile received, and getPathByFileUri(String) returns it as a
     * path.
     */
    public static final String RESOURCE_ID_PROP = "resourcePath";

    @Reference
    private SlingRepository repository;

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private TranslationProjectManager translationProjectManager;

    @Reference
    private ResourceNamespaceResolver resourceNamespaceResolver;

    @Override
    public String createJob(String sourceLanguage, String targetLanguage) throws DalverixException {
        try {
            // Both arguments are null, so the session uses no sub-service name and the default
            // workspace.
            Session session = repository.loginService(null, null);
            try {
                String jobNodeName = UUID.randomUUID().toString().toLowerCase();
                Node etc = session.getNode(ETC);
                // The date pattern yields three folder levels (year, month, day) beneath
                // dalverix/data, taken in the server's default time zone.
                String todayFolderPath = RELATIVE_DALVERIX_DATA_PATH + "/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
                // The helper saves the folders at once, before any job data is set, so its refresh
                // on a creation clash cannot discard job changes.
                Node todayJobFolder = immediatelyCreateOrGetNode(etc, todayFolderPath, "sling:Folder");
                // A UUID such as "3f2a9c1e-..." gives the subfolder "3f"; with two hex characters
                // each day folder holds at most 16 × 16 = 256 subfolders.
                String jobSubFolderPath = jobNodeName.substring(0, 2);
                Node jobSubFolder = immediatelyCreateOrGetNode(todayJobFolder, jobSubFolderPath, "nt:unstructured");
                // The random name makes a clash unlikely, and createUniqueNode still picks an
                // unused name if one exists.
                Node jobNode = JcrUtil.createUniqueNode(jobSubFolder, jobNodeName, JcrConstants.NT_UNSTRUCTURED, session);
                // The referenceable mixin gives the node the identifier returned below, which
                // getJobNode later resolves with getNodeByIdentifier.
                jobNode.addMixin(JcrConstants.MIX_REFERENCEABLE);
                jobNode.setProperty(SOURCE_LANGUAGE_PROP, sourceLanguage);
                jobNode.setProperty(TARGET_LANGUAGE_PROP, targetLanguage);
                // Copies the target language into the deprecated property so that
                // getJobTargetLanguage works for this job.
                jobNode.setProperty(LANGUAGE_PROP, targetLanguage);
                // Without this save, the node, its properties and the returned identifier would be
                // lost at logout.
                session.save();
                return jobNode.getIdentifier();
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to save job metadata", e);
        }
    }

    /**
     * Creates relativePath under baseNode and saves at once. If that fails but the path exists
     * (for instance created concurrently), pending changes are dropped and the existing node is
     * returned; any other failure is rethrown. Because refresh(false) discards every unsaved
     * change in the session, callers must save their own work before calling.
     */
    private static Node immediatelyCreateOrGetNode(Node baseNode, String relativePath, String nodeType) throws RepositoryException {
        Session session = baseNode.getSession();
        try {
            // Intermediate folders and the leaf get the same node type, the leaf name is used as
            // given rather than made unique, and nothing is saved until the next line.
            Node node = JcrUtil.createPath(baseNode, relativePath, false, nodeType, nodeType, session, false);
            session.save();
            return node;
        } catch (RepositoryException e) {
            // If the node already exists, discard pending changes and return the existing one
            if (baseNode.hasNode(relativePath)) {
                LOGGER.debug("Tried to create node, but it already exists", e);
                session.refresh(false);
                return baseNode.getNode(relativePath);
            }
            throw e;
        }
    }

    @Override
    public String getJobTargetLanguage(String jobId) throws DalverixException {
        try {
            Session session = repository.loginService(null, null);
            try {
                // Reads the deprecated "language" property, which createJob sets equal to
                // targetLanguage; a job node lacking it makes this call throw.
                return getJobNode(session, jobId).getProperty(LANGUAGE_PROP).getString();
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to find a job", e);
        }
    }

    @Override
    public JobMetadata getJobMetadata(String jobId) throws DalverixException {
        try {
            Session session = repository.loginService(null, null);
            try {
                // An unknown id makes getNodeByIdentifier throw ItemNotFoundException, which is
                // reported as DalverixException.
                Node jobNode = getJobNode(session, jobId);
                // Both properties must be present; a missing one throws PathNotFoundException,
                // which is also reported as DalverixException.
                String sourceLanguage = jobNode.getProperty(SOURCE_LANGUAGE_PROP).getString();
                String targetLanguage = jobNode.getProperty(TARGET_LANGUAGE_PROP).getString();
                return new JobMetadata(sourceLanguage, targetLanguage);
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to load job metadata", e);
        }
    }

    @Override
    public String createFile(String jobId, String resourceId) throws DalverixException {
        // For example, job id "abc" and resource id "/content/a" give "abc:/content/a";
        // getPathByFileUri later splits at the first ':' to recover the path.
        String fileUri = jobId + ":" + resourceId;
        try {
            Session session = repository.loginService(null, null);
            try {
                Node jobNode = getJobNode(session, jobId);
                // With createUniqueLeaf true, each call adds a fresh child instead of reusing an
                // existing file node, so one job can hold many files, and a repeated resource id
                // adds another child with the same URI.
                Node fileNode = JcrUtil.createPath(jobNode, "file", true, JcrConstants.NT_UNSTRUCTURED, JcrConstants.NT_UNSTRUCTURED, session, false);
                fileNode.setProperty(RESOURCE_ID_PROP, resourceId);
                fileNode.setProperty(FILE_URI_PROP, fileUri);
                session.save();
                return fileUri;
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to attach file to a job", e);
        }
    }

    @Override
    public void removeFromJob(String jobId, String fileUri) throws DalverixException {
        try {
            Session session = repository.loginService(null, null);
            try {
                // A missing job is only logged, so detaching a file from a deleted job does
                // nothing.
                Optional<Node> optionalJobNode = getJobNodeIfExists(session, jobId);
                if (optionalJobNode.isPresent()) {
                    Node jobNode = optionalJobNode.get();
                    NodeIterator fileNodes = jobNode.getNodes();
                    while (fileNodes.hasNext()) {
                        Node fileNode = fileNodes.nextNode();
                        // Every child of a job node must carry fileUri, or the call ends in a
                        // DalverixException. Only the first matching child is removed.
                        if (fileNode.getProperty(FILE_URI_PROP).getString().equals(fileUri)) {
                            fileNode.remove();
                            break;
                        }
                    }
                    // This save runs even when no child matched, in which case it commits nothing.
                    session.save();
                }
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to detach file from a job", e);
        }
    }

    @Override
    public Collection<String> getFileUrisForJob(String jobId) throws DalverixException {
        try {
            Session session = repository.loginService(null, null);
            try {
                // Unlike removeFromJob and deleteJob, this method treats an unknown job as an
                // error, not a no-op.
                Node jobNode = getJobNode(session, jobId);
                Collection<String> fileUris = new ArrayList<>();
                // Every child is read as a file node: a job with no files yields an empty list,
                // and a child lacking fileUri makes the call throw.
                NodeIterator fileNodes = jobNode.getNodes();
                while (fileNodes.hasNext()) {
                    Node fileNode = fileNodes.nextNode();
                    fileUris.add(fileNode.getProperty(FILE_URI_PROP).getString());
                }
                return fileUris;
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to get all files attached to a job", e);
        }
    }

    @Override
    public void deleteJob(String jobId) throws DalverixException {
        try {
            Session session = repository.loginService(null, null);
            try {
                // A missing job is logged and ignored, so deleting twice is harmless; the date
                // folders and subfolder stay in place.
                Optional<Node> optionalJobNode = getJobNodeIfExists(session, jobId);
                if (optionalJobNode.isPresent()) {
                    Node jobNode = optionalJobNode.get();
                    jobNode.remove(); // File children nodes are removed, too
                    session.save();
                }
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to remove job metadata", e);
        }
    }

    @Override
    public String getPathByFileUri(String fileUri, boolean takePreviewFromSource) throws DalverixException {
        // Try-with-resources closes the service resolver. A failed login becomes
        // DalverixException, while errors from the lookup propagate as thrown.
        try (ResourceResolver resolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap())) {
            return getPathByFileUri(resolver, fileUri, takePreviewFromSource);
        } catch (LoginException e) {
            throw new DalverixException("Failed to resolve file URI", e);
        }
    }

    /**
     * The file URI is "aemJobId:path", as built on upload (and by createFile). A URI not in that
     * form is looked up among the stored job files. With takePreviewFromSource, the path is mapped
     * to its copy in the project's source language (launch target first).
     */
    @Override
    public String getPathByFileUri(ResourceResolver resolver, String fileUri, boolean takePreviewFromSource) throws DalverixException {
        // Splits at the first ':', so "abc:/content/a" gives "/content/a"; a URI with no ':', or
        // nothing after it, gives an empty path.
        String path = StringUtils.substringAfter(fileUri, ":");
        if (StringUtils.isEmpty(path)) {
            // Such URIs fall back to the repository query, which throws if no stored file has that
            // URI.
            return getPathByFileUri(fileUri);
        }
        if (!takePreviewFromSource) {
            return path;
        }
        try {
            // The job id, the text before the first ':', selects the translation project whose
            // source language is used.
            Language sourceLanguage = translationProjectManager
                    .getProjectByTranslationJobId(resolver, StringUtils.substringBefore(fileUri, ":")).getSourceLanguage();
            // When the project has no source language, null is passed as the language code.
            return resourceNamespaceResolver.resolvePath(path, sourceLanguage != null ? sourceLanguage.getCode() : null);
        } catch (TranslationProjectException e) {
            throw new DalverixException("Couldn't find translation project for fileUri=\"" + fileUri + "\"", e);
        }
    }

    /**
     * For example, "/content/dam/a.pdf", "f1" and "m1" give "/content/dam/a.pdf:f1:m1".
     */
    @Override
    public String createFileUri(String resourceId, String fileUid, String mtUid) {
        return resourceId + ":" + fileUid + ":" + mtUid;
    }

    /**
     * Reads the two uids from the end, so a resource id holding ':' (e.g. "jcr:content") is fine.
     */
    @Override
    public MtFileInfo resolveFileInfo(String fileUri) {
        // A null URI becomes "" and so gives no parts; split also drops empty tokens, so "a::b:c"
        // gives the three parts a, b and c.
        String[] parts = StringUtils.split(StringUtils.defaultString(fileUri), ':');
        // With fewer than three parts, as in "abc:/content/a", no uids are present and null is
        // returned.
        if (parts.length < 3) {
            return null;
        }
        return new MtFileInfo(parts[parts.length - 2], parts[parts.length - 1]);
    }

    public String getPathByFileUri(String fileUri) throws DalverixException {
        try {
            Session session = repository.loginService(null, null);
            try {
                // Matches nt:unstructured nodes anywhere beneath ROOT_PATH whose fileUri equals
                // the escaped value; for instance "a'b" enters the query as 'a''b'.
                String queryString = String.format("SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE([%s]) and s.%s = '%s'", ROOT_PATH, FILE_URI_PROP, escapeQueryValue(fileUri));
                Query query = session.getWorkspace().getQueryManager().createQuery(queryString, Query.JCR_SQL2);
                NodeIterator nodes = query.execute().getNodes();
                // This DalverixException is not a RepositoryException, so it passes the catch
                // below unwrapped, and the finally block still logs out.
                if (!nodes.hasNext()) {
                    throw new DalverixException("File URI can not be resolved");
                }
                // Only the first match is read, and its resourcePath property is returned as the
                // path.
                return nodes.nextNode().getProperty(RESOURCE_ID_PROP).getString();
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException("Failed to resolve file URI", e);
        }
    }

    @Override
    public String getTargetLanguageByFileUri(String fileUri) throws DalverixException {
        try {
            Session session = repository.loginService(null, null);
            try {
                String queryString = String.format("SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE([%s]) and s.%s = '%s'", ROOT_PATH, FILE_URI_PROP, escapeQueryValue(fileUri));
                Query query = session.getWorkspace().getQueryManager().createQuery(queryString, Query.JCR_SQL2);
                NodeIterator nodes = query.execute().getNodes();
                if (!nodes.hasNext()) {
                    throw new DalverixException("File URI can not be resolved");
                }
                // The target language is read from the match's parent, so that parent must be the
                // job node, as createFile makes it.
                return nodes.nextNode().getParent().getProperty(TARGET_LANGUAGE_PROP).getString();
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new DalverixException(String.format("Failed to get targetLocale by file URI \"%s\"", fileUri), e);
        }
    }

    // Doubles single quotes so the value can be used inside a quoted JCR-SQL2 literal
    private static String escapeQueryValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * getNodeByIdentifier throws ItemNotFoundException for an unknown id; getJobNodeIfExists turns
     * that into an absent result.
     */
    private static Node getJobNode(Session session, String jobId) throws RepositoryException {
        return session.getNodeByIdentifier(jobId);
    }

    /**
     * Only ItemNotFoundException is absorbed here; other repository errors still reach the caller.
     */
    private static Optional<Node> getJobNodeIfExists(Session session, String jobId) throws RepositoryException {
        try {
            return Optional.of(getJobNode(session, jobId));
        } catch (ItemNotFoundException e) {
            LOGGER.warn("Could not find a node for the job \"{}\":", jobId, e);
            return Optional.absent();
        }
    }

    /**
     * Each pair of bind and unbind methods sets and clears one of the four referenced services.
     */
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    /**
     * The identity check stops an unbind of a replaced service from clearing a newer one that is
     * already bound.
     */
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindTranslationProjectManager(TranslationProjectManager translationProjectManager) {
        this.translationProjectManager = translationProjectManager;
    }

    protected void unbindTranslationProjectManager(TranslationProjectManager translationProjectManager) {
        if (this.translationProjectManager == translationProjectManager) {
            this.translationProjectManager = null;
        }
    }

    protected void bindResourceNamespaceResolver(ResourceNamespaceResolver resourceNamespaceResolver) {
        this.resourceNamespaceResolver = resourceNamespaceResolver;
    }

    protected void unbindResourceNamespaceResolver(ResourceNamespaceResolver resourceNamespaceResolver) {
        if (this.resourceNamespaceResolver == resourceNamespaceResolver) {
            this.resourceNamespaceResolver = null;
        }
    }

}
