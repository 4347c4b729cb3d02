package com.dalverix.aem.connector.automation.ui.validator.update;

import com.dalverix.aem.connector.automation.ui.DalverixValidationException;

import java.util.Set;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * A normal return means the payload may be submitted. Blocking is signalled only by throwing
 * DalverixValidationException.
 */
public interface UpdatesValidator {
    /**
     * Verify if translation is needed for payloadResource. In case if it is unchanged in target locale,
     * DalverixValidationException will be thrown
     */
    void validate(Resource payloadResource, ResourceResolver resourceResolver, Set<String> targetLocaleCodes, boolean isDeep
            , Set<String> excludedPaths) throws DalverixValidationException;
}
