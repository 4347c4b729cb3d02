/*
 * Declares a check of the page at a path, reporting a failed check as an exception.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.core.DalverixException;

import org.apache.sling.api.resource.ResourceResolver;

public interface CloudConfigChildPageValidator {

    void validate(ResourceResolver resourceResolver, String path) throws DalverixException;

}
