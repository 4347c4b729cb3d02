package com.dalverix.aem.connector.automation.impl.republish;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Persistence API for the metadata store.
 */
public interface MetadataStore {

    /** Persist a newly-uploaded translation-job record. */
    MetadataRecord create(ResourceResolver resolver, MetadataRecord record) throws PersistenceException;

    /** @return the record keyed by fileUri, or empty when no record is stored. */
    Optional<MetadataRecord> findByFileUri(ResourceResolver resolver, String fileUri);

    /** Bump {@code lastSeenPublishedAt} on the record at recordPath. */
    void bumpLastSeenPublishedAt(ResourceResolver resolver, String recordPath, Instant publishedAt);

    /** Mark the record at recordPath as completed and stamp {@code fileTranslatedAt}. */
    void markCompleted(ResourceResolver resolver, String recordPath, Instant translatedAt) throws PersistenceException;

    /** Find the sibling records sharing {@code sourceContentPath}+{@code sourceLanguage}+{@code targetLanguage}. */
    List<MetadataRecord> findSiblings(ResourceResolver resolver,
            String sourceContentPath,
            String sourceLanguage,
            String targetLanguage);

    /** Remove records older than the cutoff. */
    void sweepOlderThan(ResourceResolver resolver, Instant cutoff) throws PersistenceException;

    /** Remove a single record. */
    void delete(ResourceResolver resolver, String recordPath) throws PersistenceException;
}
