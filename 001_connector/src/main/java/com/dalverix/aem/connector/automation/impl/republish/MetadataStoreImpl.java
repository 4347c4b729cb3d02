/*
 * Keeps auto-republish metadata records as nt:unstructured JCR nodes under one fixed root, filed
 * in UTC year/month/day folders taken from each record's upload instant. create builds the missing
 * folder chain, writes the record under a random name, commits, and reads the node back through
 * toRecord. The lookups run parameterized JCR-SQL2 queries limited to the root and turn each hit
 * into a record through that same mapper. markCompleted commits its own change, but
 * bumpLastSeenPublishedAt leaves the commit to its caller. sweepOlderThan and delete remove
 * records together with date folders and commit once at the end.
 */
package com.dalverix.aem.connector.automation.impl.republish;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = MetadataStore.class, immediate = true)
public class MetadataStoreImpl implements MetadataStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataStoreImpl.class);

    /**
     * Metadata root: both queries are limited to descendants of this node, delete stops pruning
     * folders here, and sweepOlderThan reads its children as year folders.
     */
    private static final String ROOT = "/content/projects/dalverix-metadata/republish";

    /**
     * Formats an instant in UTC as year, zero-padded month and zero-padded day, which gives three
     * nested folder names; sweepOlderThan parses them back as integers.
     */
    private static final DateTimeFormatter DATE_PARTITION =
            DateTimeFormatter.ofPattern("yyyy/MM/dd").withZone(ZoneOffset.UTC);

    /**
     * Node names are the first 13 of the 32 hex digits left after the hyphens are stripped from a
     * random UUID.
     */
    private static final int NODE_NAME_LENGTH = 13;
    private static final String ORDERED_FOLDER_TYPE = "sling:OrderedFolder";
    /**
     * $fileUri is a bind variable filled in by runSql2, so the searched value never becomes part
     * of the query text.
     */
    private static final String SQL_FIND_BY_FILE_URI =
            "SELECT * FROM [nt:unstructured] AS s "
                    + "WHERE ISDESCENDANTNODE('" + ROOT + "') "
                    + "AND s.[fileUri] = $fileUri";

    // Records sharing the same source path and language pair.
    private static final String SQL_FIND_SIBLINGS =
            "SELECT * FROM [nt:unstructured] AS s "
                    + "WHERE ISDESCENDANTNODE('" + ROOT + "') "
                    + "AND s.[sourceContentPath] = $p "
                    + "AND s.[sourceLanguage] = $sl "
                    + "AND s.[targetLanguage] = $tl";

    @Override
    public MetadataRecord create(ResourceResolver resolver, MetadataRecord toCreate) throws PersistenceException {
        // Records without an upload time are filed under the current UTC day instead, so retention
        // ages them from creation.
        Instant partitionInstant = (toCreate.getFileUploadedAt() != null) ? toCreate.getFileUploadedAt() : Instant.now();
        String partition = DATE_PARTITION.format(partitionInstant);
        String parentPath = ROOT + "/" + partition;

        // The parent folder chain must exist before resolver.create below, which needs an existing
        // parent resource.
        ensureFolderTree(resolver, parentPath);

        String nodeName = StringUtils.left(UUID.randomUUID().toString().replace("-", ""), NODE_NAME_LENGTH);
        Map<String, Object> props = new HashMap<>();
        props.put("jcr:primaryType", "nt:unstructured");
        // addStr skips nulls, so absent fields are simply not written, and toRecord later reads
        // them back as null.
        addStr(props, "fileType", toCreate.getFileType());
        addStr(props, "sourceLanguage", toCreate.getSourceLanguage());
        addStr(props, "targetLanguage", toCreate.getTargetLanguage());
        addStr(props, "sourceContentPath", toCreate.getSourceContentPath());
        addStr(props, "targetContentPath", toCreate.getTargetContentPath());
        addStr(props, "fileUri", toCreate.getFileUri());
        addStr(props, "aemProjectPath", toCreate.getAemProjectPath());
        addStr(props, "dalverixProjectUid", toCreate.getDalverixProjectUid());
        addStr(props, "dalverixJobUid", toCreate.getDalverixJobUid());
        addStr(props, "loggedUser", toCreate.getLoggedUser());
        addStr(props, "customFields", toCreate.getCustomFields());
        addStr(props, "triggerSource", toCreate.getTriggerSource());
        addStr(props, "errorMessage", toCreate.getErrorMessage());
        // A record created without a status is stored as NEW.
        props.put("translationStatus", (toCreate.getTranslationStatus() != null)
                ? toCreate.getTranslationStatus().name()
                : AutoRepublishStatus.NEW.name());
        // Timestamps are stored as UTC Calendars, and toRecord turns them back into Instants.
        if (toCreate.getFileUploadedAt() != null) {
            props.put("fileUploadedAt", toCalendar(toCreate.getFileUploadedAt()));
        }
        if (toCreate.getFileTranslatedAt() != null) {
            props.put("fileTranslatedAt", toCalendar(toCreate.getFileTranslatedAt()));
        }
        if (toCreate.getLastSeenPublishedAt() != null) {
            props.put("lastSeenPublishedAt", toCalendar(toCreate.getLastSeenPublishedAt()));
        }

        Resource parent = resolver.getResource(parentPath);
        // The node is created and committed in one step; the record returned is read back from the
        // new resource, so its path is set, but it is null if the resource cannot be adapted to a
        // ModifiableValueMap.
        Resource created = resolver.create(parent, nodeName, props);
        resolver.commit();
        return toRecord(created);
    }

    /**
     * Blank paths and missing resources give empty; a resource that toRecord cannot map also gives
     * empty through ofNullable.
     */
    Optional<MetadataRecord> findByPath(ResourceResolver resolver, String recordPath) {
        if (StringUtils.isBlank(recordPath)) {
            return Optional.empty();
        }
        Resource r = resolver.getResource(recordPath);
        return (r != null) ? Optional.ofNullable(toRecord(r)) : Optional.empty();
    }

    @Override
    public Optional<MetadataRecord> findByFileUri(ResourceResolver resolver, String fileUri) {
        if (StringUtils.isBlank(fileUri)) {
            return Optional.empty();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("fileUri", fileUri);
        List<MetadataRecord> hits = runSql2(resolver, SQL_FIND_BY_FILE_URI, params);
        // The query has no ORDER BY, so when several records share a fileUri, which one comes
        // first is left to the repository.
        return hits.isEmpty() ? Optional.empty() : Optional.of(hits.get(0));
    }

    @Override
    public void bumpLastSeenPublishedAt(ResourceResolver resolver, String recordPath, Instant publishedDate) {
        Resource r = resolver.getResource(recordPath);
        if (r == null) {
            LOGGER.warn("auto-republish metadata: record not found at {}", recordPath);
            return;
        }
        ModifiableValueMap mvm = r.adaptTo(ModifiableValueMap.class);
        if (mvm == null) {
            LOGGER.warn("auto-republish metadata: record not modifiable at {}", recordPath);
            return;
        }
        // Without a published date the stored value is left unchanged.
        if (publishedDate == null) {
            return;
        }
        // Only staged on the resolver; this method never commits, so the value persists only if
        // the caller commits afterwards.
        mvm.put("lastSeenPublishedAt", toCalendar(publishedDate));
    }

    @Override
    public void markCompleted(ResourceResolver resolver, String recordPath, Instant when) throws PersistenceException {
        Resource r = resolver.getResource(recordPath);
        if (r == null) {
            LOGGER.warn("auto-republish metadata: record not found at {}", recordPath);
            return;
        }
        ModifiableValueMap mvm = r.adaptTo(ModifiableValueMap.class);
        if (mvm == null) {
            LOGGER.warn("auto-republish metadata: record not modifiable at {}", recordPath);
            return;
        }
        // The status is always set. A non-null instant also sets both fileTranslatedAt and
        // lastSeenPublishedAt to that same value, and a null one leaves both timestamps as they
        // were.
        mvm.put("translationStatus", AutoRepublishStatus.COMPLETED.name());
        if (when != null) {
            mvm.put("fileTranslatedAt", toCalendar(when));
            mvm.put("lastSeenPublishedAt", toCalendar(when));
        }
        resolver.commit();
    }

    @Override
    public List<MetadataRecord> findSiblings(ResourceResolver resolver, String sourceContentPath,
            String sourceLanguage, String targetLanguage) {
        // If any key is blank, the method returns an empty list without running a query.
        if (StringUtils.isAnyBlank(sourceContentPath, sourceLanguage, targetLanguage)) {
            return new ArrayList<>();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("p", sourceContentPath);
        params.put("sl", sourceLanguage);
        params.put("tl", targetLanguage);
        return runSql2(resolver, SQL_FIND_SIBLINGS, params);
    }

    @Override
    public void sweepOlderThan(ResourceResolver resolver, Instant threshold) throws PersistenceException {
        if (threshold == null) {
            return;
        }
        Resource root = resolver.getResource(ROOT);
        if (root == null) {
            return;
        }
        // Converted in UTC so the cutoff matches how DATE_PARTITION names the folders.
        LocalDate cutoff = ZonedDateTime.ofInstant(threshold, ZoneOffset.UTC).toLocalDate();
        boolean changed = false;

        // Children are collected first and deleted after each loop, so no folder is removed while
        // its parent's children are being iterated.
        List<Resource> yearsToDelete = new ArrayList<>();
        for (Resource yearRes : root.getChildren()) {
            // The .lock child of the root is skipped by name; other non-numeric folder names are
            // skipped because parseIntSafe returns null.
            if (".lock".equals(yearRes.getName())) {
                continue;
            }
            Integer year = parseIntSafe(yearRes.getName());
            if (year == null || year > cutoff.getYear()) {
                continue;
            }
            if (year < cutoff.getYear()) {
                yearsToDelete.add(yearRes);
                continue;
            }
            List<Resource> monthsToDelete = new ArrayList<>();
            for (Resource monthRes : yearRes.getChildren()) {
                Integer month = parseIntSafe(monthRes.getName());
                if (month == null || month > cutoff.getMonthValue()) {
                    continue;
                }
                if (month < cutoff.getMonthValue()) {
                    monthsToDelete.add(monthRes);
                    continue;
                }
                List<Resource> daysToDelete = new ArrayList<>();
                for (Resource dayRes : monthRes.getChildren()) {
                    Integer day = parseIntSafe(dayRes.getName());
                    if (day == null) {
                        continue;
                    }
                    // Strictly less than, so the cutoff day's own folder is kept.
                    if (day < cutoff.getDayOfMonth()) {
                        daysToDelete.add(dayRes);
                    }
                }
                for (Resource dayRes : daysToDelete) {
                    LOGGER.info("auto-republish retention: pruning {}", dayRes.getPath());
                    resolver.delete(dayRes);
                    changed = true;
                }
            }
            for (Resource monthRes : monthsToDelete) {
                LOGGER.info("auto-republish retention: pruning {}", monthRes.getPath());
                resolver.delete(monthRes);
                changed = true;
            }
        }
        for (Resource yearRes : yearsToDelete) {
            LOGGER.info("auto-republish retention: pruning {}", yearRes.getPath());
            resolver.delete(yearRes);
            changed = true;
        }
        // One commit covers every deletion, and none is made when nothing was removed.
        if (changed) {
            resolver.commit();
        }
    }

    /**
     * Returns null instead of throwing for non-numeric names, including null; zero-padded names
     * such as "05" parse to 5.
     */
    private static Integer parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void delete(ResourceResolver resolver, String recordPath) throws PersistenceException {
        // A missing record is a no-op and nothing is committed.
        Resource r = resolver.getResource(recordPath);
        if (r == null) {
            return;
        }
        // The parent is captured before the delete so the upward walk can start from the record's
        // day folder.
        Resource parent = r.getParent();
        resolver.delete(r);
        // Walk up and prune empty date folders, but stop at the metadata root.
        while (parent != null && !ROOT.equals(parent.getPath()) && !parent.hasChildren()) {
            Resource grand = parent.getParent();
            resolver.delete(parent);
            parent = grand;
        }
        // A single commit covers the record and any folders pruned above it.
        resolver.commit();
    }

    /**
     * Walks the path from the top one segment at a time and creates each missing node as a
     * sling:OrderedFolder. For the root plus a/b/c, it checks /content, then /content/projects,
     * and so on down to the day folder, creating only what is absent.
     */
    private void ensureFolderTree(ResourceResolver resolver, String absolutePath) throws PersistenceException {
        String relative = absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
        String[] segments = StringUtils.split(relative, '/');
        StringBuilder built = new StringBuilder();
        for (String seg : segments) {
            built.append('/').append(seg);
            String currentPath = built.toString();
            if (resolver.getResource(currentPath) != null) {
                continue;
            }
            // The parent path is empty only for the first segment, so a missing top-level node is
            // refused rather than created directly under the JCR root.
            String parentPath = built.substring(0, built.lastIndexOf("/"));
            if (parentPath.isEmpty()) {
                String msg = "auto-republish metadata: refusing to create top-level node " + currentPath
                        + " — would mutate JCR root";
                LOGGER.error(msg);
                throw new PersistenceException(msg);
            }
            Resource parent = resolver.getResource(parentPath);
            if (parent == null) {
                throw new PersistenceException("Parent " + parentPath + " missing while creating " + absolutePath);
            }
            Map<String, Object> props = new HashMap<>();
            props.put("jcr:primaryType", ORDERED_FOLDER_TYPE);
            // After a failed create, the resolver is refreshed and the path checked again; the
            // exception is rethrown only if the node still does not exist.
            try {
                resolver.create(parent, seg, props);
            } catch (PersistenceException e) {
                // A concurrent writer may have created the node between getResource and create.
                resolver.refresh();
                if (resolver.getResource(currentPath) == null) {
                    throw e;
                }
                LOGGER.debug("ensureFolderTree: lost create race on {}, continuing", currentPath);
            }
        }
    }

    /**
     * Needs a ModifiableValueMap and returns null without one, so callers must handle null.
     * Missing properties map to null, and unknown status strings map to null through parseStatus.
     */
    private MetadataRecord toRecord(Resource r) {
        ModifiableValueMap mvm = r.adaptTo(ModifiableValueMap.class);
        if (mvm == null) {
            LOGGER.warn("auto-republish metadata: resource at {} is not modifiable — skipping", r.getPath());
            return null;
        }
        return MetadataRecord.builder()
                .path(r.getPath())
                .fileType(mvm.get("fileType", String.class))
                .sourceLanguage(mvm.get("sourceLanguage", String.class))
                .targetLanguage(mvm.get("targetLanguage", String.class))
                .sourceContentPath(mvm.get("sourceContentPath", String.class))
                .targetContentPath(mvm.get("targetContentPath", String.class))
                .fileUri(mvm.get("fileUri", String.class))
                .fileUploadedAt(toInstant(mvm.get("fileUploadedAt", Calendar.class)))
                .fileTranslatedAt(toInstant(mvm.get("fileTranslatedAt", Calendar.class)))
                .translationStatus(parseStatus(mvm.get("translationStatus", String.class)))
                .aemProjectPath(mvm.get("aemProjectPath", String.class))
                .dalverixProjectUid(mvm.get("dalverixProjectUid", String.class))
                .dalverixJobUid(mvm.get("dalverixJobUid", String.class))
                .loggedUser(mvm.get("loggedUser", String.class))
                .customFields(mvm.get("customFields", String.class))
                .triggerSource(mvm.get("triggerSource", String.class))
                .lastSeenPublishedAt(toInstant(mvm.get("lastSeenPublishedAt", Calendar.class)))
                .errorMessage(mvm.get("errorMessage", String.class))
                .build();
    }

    /**
     * A missing Session returns an empty list; a failed query throws an unchecked exception, so
     * callers can tell it from no matches. Non-Calendar bindings are sent as String.valueOf, so null binds as
     * "null".
     */
    private List<MetadataRecord> runSql2(ResourceResolver resolver, String sql, Map<String, Object> bindings) {
        Session session = resolver.adaptTo(Session.class);
        if (session == null) {
            LOGGER.warn("auto-republish metadata: resolver does not adapt to JCR Session; returning empty for query {}", sql);
            return new ArrayList<>();
        }
        try {
            QueryManager qm = session.getWorkspace().getQueryManager();
            Query q = qm.createQuery(sql, Query.JCR_SQL2);
            ValueFactory vf = session.getValueFactory();
            for (Map.Entry<String, Object> e : bindings.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Calendar) {
                    q.bindValue(e.getKey(), vf.createValue((Calendar) v));
                } else {
                    q.bindValue(e.getKey(), vf.createValue(String.valueOf(v)));
                }
            }
            QueryResult result = q.execute();
            RowIterator rows = result.getRows();
            List<MetadataRecord> out = new ArrayList<>();
            while (rows.hasNext()) {
                // Each hit is resolved again through the resolver so that it is mapped by the same
                // toRecord; rows whose path does not resolve, or whose record maps to null, are
                // dropped.
                String path = rows.nextRow().getNode().getPath();
                Resource r = resolver.getResource(path);
                if (r != null) {
                    MetadataRecord record = toRecord(r);
                    if (record != null) {
                        out.add(record);
                    }
                }
            }
            return out;
        } catch (RepositoryException e) {
            LOGGER.warn("JCR-SQL2 query failed against a live Session: {}", sql, e);
            throw new IllegalStateException("JCR-SQL2 query failed: " + sql, e);
        } catch (RuntimeException e) {
            // Any other failure is logged and rethrown.
            LOGGER.warn("JCR-SQL2 query threw runtime exception against a live Session: {}", sql, e);
            throw e;
        }
    }

    /**
     * Null passes through as null; other instants become a GregorianCalendar in UTC.
     */
    private static Calendar toCalendar(Instant i) {
        if (i == null) {
            return null;
        }
        return GregorianCalendar.from(ZonedDateTime.ofInstant(i, ZoneOffset.UTC));
    }

    private static Instant toInstant(Calendar c) {
        return (c != null) ? c.toInstant() : null;
    }

    /**
     * valueOf is case-sensitive, so a blank or unknown stored name gives null rather than an
     * exception.
     */
    private static AutoRepublishStatus parseStatus(String s) {
        if (StringUtils.isBlank(s)) {
            return null;
        }
        try {
            return AutoRepublishStatus.valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only null is skipped; an empty string is still written as a property.
     */
    private static void addStr(Map<String, Object> props, String key, String val) {
        if (val != null) {
            props.put(key, val);
        }
    }
}
