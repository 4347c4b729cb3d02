/*
 * OSGi service that rejects a machine translation cloud config unless auto-execute of the
 * translation workflow is enabled for both sites and assets.
 */
package com.dalverix.aem.connector.automation.ui.validator.autoexecute;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import org.osgi.service.component.annotations.Component;

@Component(service = IsAutoExecuteValidator.class)
public class IsAutoExecuteValidatorImpl implements IsAutoExecuteValidator {

    @Override
    public void validate(final MachineTranslationCloudConfig machineTranslationCloudConfig) throws DalverixException {
        // Either flag being false fails the check, so validate returns normally only when both are
        // true.
        if (!machineTranslationCloudConfig.isAutoExecuteTranslationWorkflowForSites() ||
                !machineTranslationCloudConfig.isAutoExecuteTranslationWorkflowForAssets()) {
            throw new DalverixException(
                    "Error in translation configuration: auto-execute property must be checked for sites and assets");
        }
    }
}
