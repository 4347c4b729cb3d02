/*
 * Holds two uids; unlike the request classes, it also has no-arg and all-args constructors besides
 * the builder.
 */
package com.dalverix.aem.connector.core.impl.integration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TranslationUploadResult {
    String fileUid;
    String mtUid;
}
