package com.dalverix.aem.connector.core;

public interface FileUriResolver {
    /**
     * removeIfCanceled is chosen per call, and lookup failures come back as DalverixException.
     */
    String getPathByFileUri(String fileUri, boolean removeIfCanceled) throws DalverixException;
}
