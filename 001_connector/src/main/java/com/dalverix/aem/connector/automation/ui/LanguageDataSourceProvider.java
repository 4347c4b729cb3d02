package com.dalverix.aem.connector.automation.ui;

import javax.annotation.Nonnull;

import lombok.Value;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Lists the target languages (the language copies) of a source path and turns them into
 * data-source items.
 */
public interface LanguageDataSourceProvider {

    /**
     * One data-source item per language, with "value" = code and "text" = name.
     */
    @Nonnull
    Iterable<Resource> getTargetLanguageResources(@Nonnull ResourceResolver resourceResolver, @Nonnull Iterable<TargetLanguage> targetLanguages);

    /**
     * The languages that have a language copy of the given source path.
     */
    @Nonnull
    Iterable<TargetLanguage> getTargetLanguages(@Nonnull ResourceResolver resourceResolver, @Nonnull String sourcePath);

    /**
     * Language code and display name of a language copy.
     */
    @Value
    class TargetLanguage {
        String code;
        String name;
    }
}
