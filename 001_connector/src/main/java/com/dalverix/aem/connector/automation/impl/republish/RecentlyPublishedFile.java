/*
 * Immutable value pairing a file URI with its published instant. Equality and hashing use both
 * fields, so two entries for the same URI with different published dates are distinct, for example
 * in a Set.
 */
package com.dalverix.aem.connector.automation.impl.republish;

import java.time.Instant;
import java.util.Objects;

/**
 * A file returned by the Dalverix recently-published files API.
 */
public final class RecentlyPublishedFile {

    private final String fileUri;
    private final Instant publishedDate;

    /**
     * Neither argument is checked; null values are allowed, and equals and hashCode handle them
     * through Objects.
     */
    public RecentlyPublishedFile(String fileUri, Instant publishedDate) {
        this.fileUri = fileUri;
        this.publishedDate = publishedDate;
    }

    public String getFileUri() {
        return fileUri;
    }

    public Instant getPublishedDate() {
        return publishedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecentlyPublishedFile)) {
            return false;
        }
        RecentlyPublishedFile that = (RecentlyPublishedFile) o;
        return Objects.equals(fileUri, that.fileUri) && Objects.equals(publishedDate, that.publishedDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileUri, publishedDate);
    }

    @Override
    public String toString() {
        return "RecentlyPublishedFile{fileUri='" + fileUri + "', publishedDate=" + publishedDate + '}';
    }
}
