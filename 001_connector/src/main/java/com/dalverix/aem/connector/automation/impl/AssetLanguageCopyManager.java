/*
 * Adds asset operations to language-copy lookup: listing the assets beneath payload paths and
 * creating copies of one resource for locale codes.
 */
package com.dalverix.aem.connector.automation.impl;

import com.dalverix.aem.connector.core.DalverixException;

import java.util.List;

public interface AssetLanguageCopyManager extends LanguageCopyManager {

    List<String> getAssetsUnderPaths(List<String> payloadPaths) throws DalverixException;

    void createLanguageCopy(String resourcePath, List<String> localeCodesList) throws Exception;

}
