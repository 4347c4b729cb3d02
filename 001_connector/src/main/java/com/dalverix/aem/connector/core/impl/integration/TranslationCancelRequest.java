/*
 * Holds identifiers for cancelling a translation; Lombok generates its builder, accessors,
 * equality and toString.
 */
package com.dalverix.aem.connector.core.impl.integration;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class TranslationCancelRequest {
    String projectUid;
    String fileUri;
    String accountUid;
    String fileUid;
    String mtUid;
}
