/*
 * Checks a machine translation cloud config; implementations signal an unusable config by throwing
 * DalverixException.
 */
package com.dalverix.aem.connector.automation.ui.validator.features;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

public interface CloudConfigFeatureValidator {
    void validate(MachineTranslationCloudConfig config) throws DalverixException;
}
