package com.dalverix.aem.connector.core.impl.integration.platform;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A value for one custom field of a job. Kept as JSON (Gson) in workflow metadata, so the field
 * names are part of that format.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomFieldValue {
    private String fieldUID;
    private String fieldName;
    private String fieldValue;
}
