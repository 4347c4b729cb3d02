package com.dalverix.aem.connector.core.impl.integration.platform;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A custom field defined in a platform project. fieldType is the platform's type name, e.g.
 * SHORT_TEXT or LONG_TEXT.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomField {
    private String fieldUID;
    private String fieldName;
    private String fieldType;
}
