/*
 * Contract for finding a translation project by its job id, with lookup failures reported as
 * TranslationProjectException.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.automation.impl.TranslationProject;
import com.dalverix.aem.connector.automation.impl.TranslationProjectException;

public interface TranslationProjectStorage {
    TranslationProject findProjectByJobId(String dalverixJobId) throws TranslationProjectException;
}
