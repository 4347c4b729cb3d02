package com.dalverix.aem.connector.core;

import lombok.Value;
import org.apache.sling.api.resource.ResourceResolver;

public interface FileUriResolver {
    /**
     * takePreviewFromSource picks the source-language content instead of the translated object's
     * own path; lookup failures come back as DalverixException.
     */
    String getPathByFileUri(String fileUri, boolean takePreviewFromSource) throws DalverixException;

    /**
     * Same as {@link #getPathByFileUri(String, boolean)}, looking the translation project up with
     * the given resolver.
     */
    String getPathByFileUri(ResourceResolver resourceResolver, String fileUri, boolean takePreviewFromSource) throws DalverixException;

    /**
     * Builds the object id of an instant (machine) translation from the resource id and the uids
     * the platform returned; {@link #resolveFileInfo(String)} reads them back.
     */
    String createFileUri(String resourceId, String fileUid, String mtUid);

    /**
     * Returns null when the file URI was not built by {@link #createFileUri(String, String, String)}.
     */
    MtFileInfo resolveFileInfo(String fileUri);

    @Value
    class MtFileInfo {
        String fileUid;
        String mtUid;
    }
}
