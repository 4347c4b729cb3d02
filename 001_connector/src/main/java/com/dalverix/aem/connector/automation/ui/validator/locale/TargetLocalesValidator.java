/*
 * Checks AEM target locale codes against a Dalverix cloud config; implementations signal any
 * rejection by throwing DalverixException.
 */
package com.dalverix.aem.connector.automation.ui.validator.locale;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.util.Set;

public interface TargetLocalesValidator {
    void validate(DalverixCloudConfig config, Set<String> locales) throws DalverixException;
}
