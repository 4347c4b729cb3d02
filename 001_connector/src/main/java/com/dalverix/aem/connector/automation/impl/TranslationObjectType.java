package com.dalverix.aem.connector.automation.impl;

/**
 * A enum of object types supported for translation.
 */
public enum TranslationObjectType {
    /**
     * A page object type.
     */
    PAGE,

    /**
     * An asset object type.
     */
    ASSET,

    /**
     * An assetmetadata object type.
     */
    ASSETMETADATA,

    /**
     * A tagmetadata object type.
     */
    TAGMETADATA,

    /**
     * A i18ndictionary object type.
     */
    I18NDICTIONARY,

    /**
     * A i18ncomponentstringdict object type.
     */
    I18NCOMPONENTSTRINGDICT,
    
    /**
     * A contentfragment object type.
     */
    CONTENTFRAGMENT,
    
    /**
     * A file object type.
     */
    FILE,
    
    /**
     * A tag object type.
     */
    TAG,
    
    /**
     * A folder object type.
     */
    FOLDER,

    /**
     * A DITA object type. Inserting or reordering constants changes their ordinal() values.
     */
    DITA,

    /**
     * A unknown object type.
     */
    UNKNOWN
    
}
