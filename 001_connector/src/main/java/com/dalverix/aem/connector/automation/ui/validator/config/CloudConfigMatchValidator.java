/*
 * Declares a check of a page path against a set of target locale codes and a project identifier,
 * reporting failure as an exception.
 */
package com.dalverix.aem.connector.automation.ui.validator.config;

import com.dalverix.aem.connector.core.DalverixException;

import java.util.Set;

import org.apache.sling.api.resource.ResourceResolver;

public interface CloudConfigMatchValidator {

    void validate(ResourceResolver resourceResolver, String path, Set<String> targetLocaleCodes, String projectUid) throws DalverixException;

}
