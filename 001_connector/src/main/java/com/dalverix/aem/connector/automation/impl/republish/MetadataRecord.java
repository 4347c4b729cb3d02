package com.dalverix.aem.connector.automation.impl.republish;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable metadata of one translation job.
 */
@Builder(toBuilder = true)
@Value
public final class MetadataRecord {

    /** original path */
    String path;

    /** translation file type */
    String fileType;

    /** source language */
    String sourceLanguage;

    /** target language */
    String targetLanguage;

    /** source content path */
    String sourceContentPath;

    /** target content path */
    String targetContentPath;

    /** translation file URI */
    String fileUri;

    /** sent-for-translation timestamp */
    Instant fileUploadedAt;

    /** translation-completed timestamp */
    Instant fileTranslatedAt;

    /** lifecycle status */
    AutoRepublishStatus translationStatus;

    /** AEM project reference path */
    String aemProjectPath;

    /** Dalverix project UID */
    String dalverixProjectUid;

    /** Dalverix job UID */
    String dalverixJobUid;

    /** user who triggered the original publish */
    String loggedUser;

    /** custom fields */
    String customFields;

    /** trigger source for provenance */
    String triggerSource;

    /** last time the page was seen as published */
    Instant lastSeenPublishedAt;

    /** error message */
    String errorMessage;
}
