/*
 * Holds the repository root for republish metadata, the lock path beneath it, and the property
 * names used on metadata nodes.
 */
package com.dalverix.aem.connector.automation.impl.republish;

public final class MetadataNodeNames {

    public static final String ROOT_PATH = "/content/projects/dalverix-metadata/republish";
    public static final String LOCK_NODE_NAME = ".lock";
    /**
     * Resolves to the root path followed by "/.lock". Its parent must already exist, because lock
     * creation fails without it.
     */
    public static final String LOCK_PATH = ROOT_PATH + "/" + LOCK_NODE_NAME;

    /**
     * Property keys are shared by writers and readers of metadata nodes, so renaming one orphans
     * values already stored under the old key.
     */
    public static final String PROP_FILE_TYPE = "fileType";
    public static final String PROP_SOURCE_LANGUAGE = "sourceLanguage";
    public static final String PROP_TARGET_LANGUAGE = "targetLanguage";
    public static final String PROP_SOURCE_CONTENT_PATH = "sourceContentPath";
    public static final String PROP_TARGET_CONTENT_PATH = "targetContentPath";
    public static final String PROP_FILE_URI = "fileUri";
    public static final String PROP_FILE_UPLOADED_AT = "fileUploadedAt";
    public static final String PROP_FILE_TRANSLATED_AT = "fileTranslatedAt";
    public static final String PROP_TRANSLATION_STATUS = "translationStatus";
    public static final String PROP_AEM_PROJECT_PATH = "aemProjectPath";
    public static final String PROP_DALVERIX_PROJECT_UID = "dalverixProjectUid";
    public static final String PROP_DALVERIX_JOB_UID = "dalverixJobUid";
    public static final String PROP_LOGGED_USER = "loggedUser";
    public static final String PROP_CUSTOM_FIELDS = "customFields";
    public static final String PROP_TRIGGER_SOURCE = "triggerSource";
    public static final String PROP_LAST_SEEN_PUBLISHED_AT = "lastSeenPublishedAt";
    public static final String PROP_ERROR_MESSAGE = "errorMessage";

    /**
     * The private constructor keeps the class uninstantiable, since it only carries static
     * constants.
     */
    private MetadataNodeNames() {}
}
