package com.dalverix.aem.connector.automation.impl;

import java.util.List;
import java.util.Set;

import org.apache.sling.api.resource.ResourceResolver;

public interface PageLanguageCopyManager extends LanguageCopyManager {
    /**
     * Declared to throw Exception, so every caller must catch or rethrow a general checked
     * exception.
     */
    void createLanguageCopy(ResourceResolver resourceResolver, String sourcePagePath, String rootTargetPath, boolean recursive) throws Exception;

    /**
     * Return all subpage paths of the provided page
     *
     * @param resolver {@link ResourceResolver}
     * @param pagePath string path to start locator from
     * @param excludedSubpagesPaths subpage paths to leave out of the result
     * @return list of string paths of all subpages of the provided page
     */
    List<String> getSubpagesPaths(ResourceResolver resolver, String pagePath, Set<String> excludedSubpagesPaths);
}
