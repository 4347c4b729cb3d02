/*
 * Mutable value object holding one upload's job, locale, resource and account identifiers, with
 * Lombok-generated accessors, equals and toString; outside this package, instances come only from
 * the builder.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.impl.DalverixFacade;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
public class TranslationUploadRequest {

    String jobId;
    String aemSourceLocaleCode;
    String aemTargetLocaleCode;
    DalverixFacade.Resource resource;
    String fileUri;
    String batchUid;
    String jobUid;
    String jobName;
    String projectUid;
    String accountUid;
    String dalverixSourceLocaleCode;
    String dalverixTargetLocaleCode;
    /**
     * Flags left unset in the builder default to false.
     */
    boolean authorize;
    boolean moveStrings;
}
