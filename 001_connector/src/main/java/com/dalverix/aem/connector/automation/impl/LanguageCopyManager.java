package com.dalverix.aem.connector.automation.impl;

import java.util.Date;
import java.util.Objects;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public interface LanguageCopyManager {
    /**
     * Returns known language copies (existing and not existing) of the provided path
     *
     * @param resourceResolver {@link ResourceResolver}
     * @param path             resource path you want to check
     * @return {@link Iterable} of {@link LanguageCopy}
     */
    Iterable<LanguageCopy> findLanguageCopies(ResourceResolver resourceResolver, String path);

    /**
     * Tries to extract {@link Language} from the resource path.
     * There is no guarantee that the resource actually exists
     *
     * @param resourceResolver {@link ResourceResolver}
     * @param path             resource path you want to check
     * @return {@link Language} of the resource, if it found one
     */
    Language getLanguage(ResourceResolver resourceResolver, String path);

    /**
     * Return CQ locale/language associated with a given resource
     * ex: {@code en_US}
     *
     * @see #getLanguage
     */
    String getCqLanguage(Resource resource);

    /**
     * True when the target copy has no translation timestamp or the source changed after it.
     */
    boolean isSourceChangedAfterTranslation(ResourceResolver resourceResolver, String sourcePath, String targetPath);

    Date getLastModified(ResourceResolver resourceResolver, String contentPath);

    /**
     * Path, language and exists are fixed at construction. Language must be non-null:
     * requireNonNull throws NullPointerException. exists is false for known copies not yet
     * created.
     */
    final class LanguageCopy {
        private final String path;
        private final Language language;
        private final boolean exists;
        /**
         * Both timestamps are mutable and stay null until set.
         */
        private Date lastModified;
        private Date lastTranslationApplied;

        public LanguageCopy(String path, Language language, boolean exists) {
            this.path = path;
            this.language = Objects.requireNonNull(language);
            this.exists = exists;
        }

        public Language getLanguage() {
            return language;
        }

        public boolean exists() {
            return exists;
        }

        public String getPath() {
            return path;
        }

        public Date getLastModified() {
            return lastModified;
        }

        public void setLastModified(Date lastModified) {
            this.lastModified = lastModified;
        }

        public Date getLastTranslationApplied() {
            return lastTranslationApplied;
        }

        public void setLastTranslationApplied(Date lastTranslationApplied) {
            this.lastTranslationApplied = lastTranslationApplied;
        }
    }
}
