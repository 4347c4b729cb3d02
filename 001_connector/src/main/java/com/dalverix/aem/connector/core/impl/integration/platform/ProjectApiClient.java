/*
 * Reads a project's locales and details and checks whether a locale is supported; because it is
 * AutoCloseable, each client should be closed after use.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.api.projects.v2.pto.LocaleDetailsPTO;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import java.util.Collection;

public interface ProjectApiClient extends AutoCloseable {

    Collection<LocaleDetailsPTO> getProjectLocales() throws DalverixException;

    ProjectDetailsPTO getProjectDetails() throws DalverixException;

    boolean isLanguageSupported(String localeId) throws DalverixException;
}
