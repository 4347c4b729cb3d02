/*
 * Holds one translation submission's settings; Lombok generates its builder, accessors, equals,
 * hashCode and toString.
 */
package com.dalverix.aem.connector.automation.impl;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class TranslationRequest {
    String projectUid;
    String[] paths;
    String[] targetLocaleCodes;
    String jobUid;
    String jobName;
    /**
     * Lombok drops the "is" prefix for boolean accessors, giving isDeep() and setDeep(), while the
     * builder method stays isDeep(...).
     */
    boolean isDeep;
    String[] excludedPaths;
    Date dueDate;
    boolean authJob;
    boolean forceResubmission;
    String userId;
    String sourceLocaleCode;
    boolean pseudo;
}
