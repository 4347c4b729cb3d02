/*
 * Immutable option set for creating a translation project, holding a title, UIDs, the user, flags,
 * custom fields and trigger details. Lombok generates the builder, the getters and a toString that
 * covers every field.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@Getter
@ToString
public class TranslationProjectCreateOptions {
    private final String title;
    private final String jobUid;
    private final String batchUid;
    private final String configSourceLocaleCode;
    private final String userId;
    private final String projectUid;
    private final boolean pseudo;
    private final boolean autoAuthorize;
    private final String customFields;
    private final String dalverixTriggerSource;
    private final java.util.Date dalverixLastSeenPublishedAt;
}
