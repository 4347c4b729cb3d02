/*
 * Holds status lookup parameters; Lombok supplies the builder, getters, setters, equals, hashCode
 * and toString.
 */
package com.dalverix.aem.connector.core.impl.integration;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class TranslationStatusRequest {
    String projectUid;
    String fileUri;
    String languageCode;
    String accountUid;
    String fileUid;
    String mtUid;
}
