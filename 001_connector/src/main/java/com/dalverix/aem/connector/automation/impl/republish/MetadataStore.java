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

    /** Bump {@code lastSeenPublishedAt} on a tracked record. */
    void bumpLastSeenPublishedAt(ResourceResolver resolver, String fileUri, Instant publishedAt);

    /** Mark the record as completed and stamp {@code fileTranslatedAt}. */
    void markCompleted(ResourceResolver resolver, String fileUri, Instant translatedAt) throws PersistenceException;

    /** Find the sibling records sharing {@code path}+{@code fileType}+{@code sourceLanguage}. */
    List<MetadataRecord> findSiblings(ResourceResolver resolver,
            String path,
            String fileType,
            String sourceLanguage);

    /** Remove records older than the cutoff. */
    void sweepOlderThan(ResourceResolver resolver, Instant cutoff) throws PersistenceException;

    /** Remove a single record. */
    void delete(ResourceResolver resolver, String fileUri) throws PersistenceException;
}
