package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * Chooses the namespace that decides which uploaded files share strings.
 */
public interface ResourceNamespaceResolver {
    String resolveNamespace(TranslationUploadRequest request, boolean shouldShareStrings, boolean shouldUseUniqueStrings) throws DalverixException;

    /**
     * The source-language copy of the path (after following a launch or DAM language copy to its
     * target), or that target path when there is no such copy.
     */
    String resolvePath(String path, String aemSourceLanguageCode) throws DalverixException;
}
