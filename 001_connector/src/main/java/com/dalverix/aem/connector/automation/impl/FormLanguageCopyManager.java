/*
 * Marker subtype of the language-copy manager that adds no methods.
 */
package com.dalverix.aem.connector.automation.impl;

public interface FormLanguageCopyManager extends LanguageCopyManager {
}
