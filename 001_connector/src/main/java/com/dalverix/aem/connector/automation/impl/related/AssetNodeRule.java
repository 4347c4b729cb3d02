package com.dalverix.aem.connector.automation.impl.related;

import lombok.EqualsAndHashCode;

/**
 * The Class AssetNodeRule.
 */
@EqualsAndHashCode
public class AssetNodeRule {

    /**  The resource type or node name value. */
    private final String strResourceType;

    /**  The "fileReference" or node property name value. */
    private final String strFileReferenceAttribute;

    /**
     * Instantiates a new asset node rule.
     *
     * @param strType the str type
     * @param strFileReference the str file reference
     */
    public AssetNodeRule(String strType, String strFileReference) {
        // Both values are stored as given. Lombok's equals and hashCode compare both fields and
        // handle nulls, so equal rules match as set members or map keys.
        strResourceType = strType;
        strFileReferenceAttribute = strFileReference;
    }

    /**
     * Gets the str resource type.
     *
     * @return the str resource type
     */
    public String getStrResourceType() {
        return strResourceType;
    }

    /**
     * Gets the str file reference attribute.
     *
     * @return the str file reference attribute
     */
    public String getStrFileReferenceAttribute() {
        return strFileReferenceAttribute;
    }
}
