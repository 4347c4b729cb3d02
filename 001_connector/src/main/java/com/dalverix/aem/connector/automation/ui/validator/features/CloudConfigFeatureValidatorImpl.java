/*
 * Accepts a machine translation cloud config only when component-string translation for sites is
 * off and the translation workflow auto-executes for both sites and assets; otherwise it throws
 * DalverixException.
 */
package com.dalverix.aem.connector.automation.ui.validator.features;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class CloudConfigFeatureValidatorImpl implements CloudConfigFeatureValidator {
    @Override
    public void validate(MachineTranslationCloudConfig config) throws DalverixException {
        // This is checked first, so its message wins when several settings are wrong.
        if (config.isTranslateComponentStringsForSites()) {
            throw new DalverixException("Error in translation configuration: \"Translate Component Strings\" feature must be unchecked for sites");
        }
        // If either auto-execute flag is false, control falls through to the single throw below,
        // which covers both cases.
        if (config.isAutoExecuteTranslationWorkflowForSites() && config.isAutoExecuteTranslationWorkflowForAssets()) {
            return;
        }
        throw new DalverixException("Error in translation configuration: auto-execute property must be checked for sites and assets");
    }
}
