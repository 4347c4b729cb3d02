/*
 * Value object bundling download parameters, constructed through the Lombok-generated builder.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.api.files.v2.pto.RetrievalType;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class TranslationDownloadRequest {
    String projectUid;
    String fileUri;
    /**
     * Comes from the files v2 API; the builder leaves it null unless set.
     */
    RetrievalType retrievalType;
    String accountUid;
    String fileUid;
    String dalverixTargetLocale;
    String mtUid;
}
