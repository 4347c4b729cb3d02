/*
 * Tags nodes as pages, which get expanded, or as assets.
 */
package com.dalverix.aem.connector.automation.impl.related;

public enum TranslatableNodeType {
    PAGE,
    ASSET
}
