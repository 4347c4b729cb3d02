package com.dalverix.aem.connector.automation.ui.validator.name;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

public interface UniqueJobNameValidator {

    /**
     * Throws DalverixException when the name is missing, too long or already used by another job.
     */
    void validate(String jobName, DalverixCloudConfig cloudConfig, String jobUid) throws DalverixException;
}
