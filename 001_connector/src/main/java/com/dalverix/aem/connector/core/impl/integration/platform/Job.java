package com.dalverix.aem.connector.core.impl.integration.platform;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * A platform translation job as the connector sees it. Dates are ISO-8601 UTC strings
 * (yyyy-MM-dd'T'HH:mm:ss'Z'), so they also sort as text.
 */
@Data
@Builder
@AllArgsConstructor
public class Job {
    private String uid;
    private String name;
    private String description;
    private State state;
    private String dueDate;
    private String createdDate;
    private List<String> targetLocaleIds;
    /** File URIs of the job's source files. */
    private List<String> sourceFiles;
    private List<CustomFieldValue> customFields;

    public enum State {
        AWAITING_AUTHORIZATION, IN_PROGRESS, COMPLETED, CANCELLED, CLOSED, DELETED, UNKNOWN;

        /** A missing or unrecognised platform state gives UNKNOWN. */
        public static State forName(String name) {
            for (State state : values()) {
                if (state.name().equalsIgnoreCase(name)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }
}
