package com.dalverix.aem.connector.core.impl.integration.platform.projects;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiExceptionMapper;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.api.projects.v2.ProjectsApi;
import com.dalverix.api.projects.v2.pto.LocaleDetailsPTO;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

import java.util.Collection;
import java.util.Objects;

/**
 * Project calls for the project of the configuration the client was built from. This client owns
 * the ProjectsApi and closes it in close().
 */
class ProjectApiV2Client implements ProjectApiClient {
    private final ProjectsApi projectsApi;
    private final String projectId;

    ProjectApiV2Client(ProjectsApi projectsApi, String projectId) {
        this.projectsApi = Objects.requireNonNull(projectsApi);
        this.projectId = projectId;
    }

    @Override
    public Collection<LocaleDetailsPTO> getProjectLocales() throws DalverixException {
        return getProjectDetails().getTargetLocales();
    }

    @Override
    public ProjectDetailsPTO getProjectDetails() throws DalverixException {
        return ApiExceptionMapper.call("Failed to get details of projectId=\"" + projectId + "\".", () -> projectsApi.getProjectDetails(projectId));
    }

    /**
     * True when the locale is an enabled target locale of the project.
     */
    @Override
    public boolean isLanguageSupported(String localeId) throws DalverixException {
        return getProjectLocales().stream().anyMatch(locale -> locale.isEnabled() && locale.getLocaleId().equalsIgnoreCase(localeId));
    }

    @Override
    public void close() {
        projectsApi.close();
    }
}
