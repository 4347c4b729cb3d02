package com.dalverix.aem.connector.automation.ui.validator.autoexecute;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

/**
 * Validates that specific parameters are set and their values match to requirements.
 */
public interface IsAutoExecuteValidator {

    /**
     * @throw DalverixException - if at least one check failed.
     * */
    void validate(final MachineTranslationCloudConfig machineTranslationCloudConfig)
            throws DalverixException;
}
