/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.projects.v2;

import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;

/** Project details, including the project's target locales. */
public interface ProjectsApi extends AutoCloseable {
    ProjectDetailsPTO getProjectDetails(String projectId);

    @Override
    void close();
}
