package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.DalverixException;

/**
 * Chooses the namespace that decides which uploaded files share strings.
 */
public interface ResourceNamespaceResolver {
    String resolveNamespace(TranslationUploadRequest request, boolean shouldShareStrings, boolean shouldUseUniqueStrings) throws DalverixException;
}
