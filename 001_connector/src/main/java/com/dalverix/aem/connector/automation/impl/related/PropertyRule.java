/*
 * Immutable rule holding a property name with translate and patch-language flags.
 */
package com.dalverix.aem.connector.automation.impl.related;

public class PropertyRule {
    private final String strPropertyName;
    private final boolean bTranslate;
    private final boolean bPatchLanguage;

    public PropertyRule(String propertyName, boolean bTranslate, boolean bPatchLanguage) {
        strPropertyName = propertyName;
        this.bTranslate = bTranslate;
        this.bPatchLanguage = bPatchLanguage;
    }

    /**
     * Returns a separate instance with equal values; NodeRule.copyRules stores these copies, so
     * parent and child maps hold distinct objects.
     */
    public PropertyRule duplicate() {
        return new PropertyRule(this.strPropertyName, this.bTranslate, this.bPatchLanguage);
    }

    public String getStrPropertyName() {
        return strPropertyName;
    }

    public boolean isbTranslate() {
        return bTranslate;
    }
}
