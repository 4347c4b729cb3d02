/*
 * Reads a workflow item's metadata map once, at construction, into fields that later workflow
 * steps query through getters. Most keys have a fallback, so a missing entry yields an empty
 * string, empty collection, false, true or zero rather than a failure. Two JSON-encoded entries
 * are parsed into typed lists with one shared Gson instance. Target locales are held in a
 * case-insensitive sorted set, and a missing job name or due date comes back as an empty Optional.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dalverix.aem.connector.core.impl.integration.platform.CustomFieldValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents parameters of AEM workflow.
 */
public final class JobWorkflowParameters
{
    /**
     * Keys looked up in the workflow metadata map.
     */
    public static final String JOB_UID_PARAM = "jobUid";
    public static final String JOB_NAME_PARAM = "jobName";
    /**
     * Unlike the other keys this one is private; the due date has no default and stays null when
     * absent.
     */
    private static final String JOB_DUE_DATE_PARAM = "jobDueDate";
    public static final String TARGET_LOCALE_CODE_PARAM = "targetLocaleCodes";
    public static final String IS_DEEP_PARAM = "isDeep";
    public static final String AUTHORIZE_JOB = "authorizeJob";
    public static final String FORCE_RESUBMISSION = "forceResubmission";
    public static final String BATCH_UID_PARAM = "batchUid";
    public static final String PROJECT_OUTPUT_PARAM = "project";
    public static final String START_TIME_PARAM = "startTime";
    public static final String UPLOADED_FILE_COUNT_PARAM = "uploadedFileCount";
    public static final String SOURCE_PATH_LIST = "sourcePathList";
    public static final String CUSTOM_FIELDS_PARAM = "customFields";
    public static final String CONFIG_SOURCE_LOCALE_CODE = "configSourceLocaleCode";
    public static final String EXCLUDED_PATHS = "excludedPaths";
    public static final String LOGGED_USER = "loggedUser";
    public static final String PROJECT_UID_PARAM = "projectUid";
    public static final String PSEUDO = "pseudo";
    public static final String LOCALE_WORKFLOWS = "localeWorkflows";
    public static final String TRANSLATION_METHOD = "translationMethod";
    public static final String PROJECTS_USER_GROUPS_ASSIGNED_PARAM = "projectsUserGroupsAssigned";
    public static final String DALVERIX_TRIGGER_SOURCE = "dalverixTriggerSource";
    public static final String DALVERIX_LAST_SEEN_PUBLISHED_AT = "dalverixLastSeenPublishedAt";

    private final String jobUid;
    private final String jobName;
    private final Date jobDueDate;
    private final boolean deep;
    /**
     * Sorted with String.CASE_INSENSITIVE_ORDER, so contains("DE-de") matches a stored "de-DE".
     */
    private final Set<String> targetLocaleCodes;
    private final boolean authorizeJob;
    private final boolean forceResubmission;
    private final String batchUid;
    private final int uploadedFileCount;
    private final List<String> sourcePathList;
    /**
     * Not final: it stays this empty list unless the constructor parses a non-blank customFields
     * JSON string, so the getter does not return null when the key is missing or blank.
     */
    private List<CustomFieldValue> customFields = Collections.emptyList();
    private final String customFieldsJson;
    private final String configSourceLocaleCode;
    private final List<String> excludedPathList;
    private final String loggedUser;
    private final String projectUid;
    private final boolean pseudo;
    /**
     * Same scheme as customFields, filled from the localeWorkflows JSON array.
     */
    private List<LocaleWorkflow> localeWorkflows = Collections.emptyList();
    private final String translationMethod;
    private final String dalverixTriggerSource;
    private final Date dalverixLastSeenPublishedAt;

    /**
     * Default Gson configuration; Gson instances are thread-safe, so all instances share this one.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Reads every value from the workflow metadata, using a default for each missing key. Strings
     * default to "" and lists to empty. Only jobDueDate, dalverixTriggerSource and
     * dalverixLastSeenPublishedAt can be null. Malformed JSON in customFields or localeWorkflows
     * makes Gson throw from here.
     */
    JobWorkflowParameters(WorkItem workItem)
    {
        MetaDataMap workflowMetadata = workItem.getWorkflowData().getMetaDataMap();
        jobUid = workflowMetadata.get(JOB_UID_PARAM, "");
        jobName = workflowMetadata.get(JOB_NAME_PARAM, "");
        jobDueDate = workflowMetadata.get(JOB_DUE_DATE_PARAM, Date.class);
        deep = workflowMetadata.get(IS_DEEP_PARAM, false);
        // A missing key yields an empty set; codes differing only in case collapse to one entry,
        // keeping the first one added.
        targetLocaleCodes = newCaseInsensitiveSet(workflowMetadata.get(TARGET_LOCALE_CODE_PARAM, new String[0]));
        // Both flags default to true when absent, whereas isDeep and pseudo default to false.
        authorizeJob = workflowMetadata.get(AUTHORIZE_JOB, true);
        forceResubmission = workflowMetadata.get(FORCE_RESUBMISSION, true);
        batchUid = workflowMetadata.get(BATCH_UID_PARAM, "");
        // Read as Integer, the type WaitUntilProjectCommittedProcess stores.
        uploadedFileCount = workflowMetadata.get(UPLOADED_FILE_COUNT_PARAM, 0).intValue();
        // The default is a one-element array holding the payload cast to String. Java evaluates it
        // before the lookup, so the cast runs even when the key is present. Arrays.asList gives a
        // fixed-size list backed by the array.
        sourcePathList = Arrays.asList(workflowMetadata.get(SOURCE_PATH_LIST, new String[] { (String) workItem.getWorkflowData()
                .getPayload() }));
        excludedPathList = Arrays.asList(workflowMetadata.get(EXCLUDED_PATHS, new String[0]));
        loggedUser = workflowMetadata.get(LOGGED_USER, "");
        projectUid = workflowMetadata.get(PROJECT_UID_PARAM, "");
        this.pseudo = workflowMetadata.get(PSEUDO, false);
        customFieldsJson = workflowMetadata.get(CUSTOM_FIELDS_PARAM, "");
        // isNotBlank also skips whitespace-only values, leaving the empty default; the raw string
        // is kept in customFieldsJson either way.
        if (StringUtils.isNotBlank(customFieldsJson)) {
            // The anonymous TypeToken subclass keeps the generic element type that erasure would
            // otherwise lose, so Gson builds CustomFieldValue objects rather than maps.
            Type listType = new TypeToken<ArrayList<CustomFieldValue>>(){}.getType();
            customFields = GSON.fromJson(customFieldsJson, listType);
        }
        String localeWorkflowsStr = workflowMetadata.get(LOCALE_WORKFLOWS, "");
        // A value like [{"targetLocale":"fr-FR","workflowUid":"w1"}] becomes one LocaleWorkflow,
        // with Gson matching the JSON keys to the field names.
        if (StringUtils.isNotBlank(localeWorkflowsStr)) {
            Type listType = new TypeToken<ArrayList<LocaleWorkflow>>(){}.getType();
            localeWorkflows = GSON.fromJson(localeWorkflowsStr, listType);
        }
        configSourceLocaleCode = workflowMetadata.get(CONFIG_SOURCE_LOCALE_CODE, "");
        translationMethod = workflowMetadata.get(TRANSLATION_METHOD, "");
        // Requested by class with no default, so a missing key leaves null here and in the getter.
        dalverixTriggerSource = workflowMetadata.get(DALVERIX_TRIGGER_SOURCE, String.class);
        dalverixLastSeenPublishedAt = workflowMetadata.get(DALVERIX_LAST_SEEN_PUBLISHED_AT, Date.class);
    }

    /**
     * Copies the array into a TreeSet ordered by String.CASE_INSENSITIVE_ORDER; an empty array
     * gives an empty set.
     */
    private static Set<String> newCaseInsensitiveSet(String[] items)
    {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(items));
        return set;
    }

    Optional<String> getJobName()
    {
        // A missing key and an explicit empty string both give Optional.empty().
        return StringUtils.isEmpty(jobName) ? Optional.empty() : Optional.of(jobName);
    }

    Optional<Date> getJobDueDate()
    {
        return Optional.ofNullable(jobDueDate);
    }

    boolean isDeep()
    {
        return deep;
    }

    Set<String> getTargetLocaleCodes()
    {
        // Read-only view over the internal set, so callers can query it case-insensitively but
        // cannot add or remove codes.
        return Collections.unmodifiableSet(targetLocaleCodes);
    }

    boolean shouldAuthorizeJob()
    {
        return authorizeJob;
    }

    boolean shouldForceResubmission()
    {
        return forceResubmission;
    }

    String getJobUid()
    {
        return jobUid;
    }

    String getBatchUid()
    {
        return batchUid;
    }

    int getUploadedFileCount()
    {
        return uploadedFileCount;
    }

    /**
     * Fixed-size list from Arrays.asList: set writes through to the array, but add and remove
     * throw UnsupportedOperationException.
     */
    public List<String> getSourcePathList()
    {
        return sourcePathList;
    }

    public List<CustomFieldValue> getCustomFields()
    {
        return customFields;
    }

    public String getCustomFieldsJson()
    {
        return customFieldsJson;
    }

    public String getConfigSourceLocaleCode() {
        return configSourceLocaleCode;
    }

    /**
     * Empty list when the key is absent, with the same fixed-size behaviour as getSourcePathList.
     */
    public List<String> getExcludedPathList() {
        return excludedPathList;
    }

    public String getLoggedUser() {
        return loggedUser;
    }

    public String getProjectUid() {
        return projectUid;
    }

    public boolean isPseudo() {
        return pseudo;
    }

    public List<LocaleWorkflow> getLocaleWorkflows() {
        return localeWorkflows;
    }

    public String getTranslationMethod() {
        return translationMethod;
    }

    public String getDalverixTriggerSource()
    {
        return dalverixTriggerSource;
    }

    public Date getDalverixLastSeenPublishedAt()
    {
        return dalverixLastSeenPublishedAt;
    }
}
