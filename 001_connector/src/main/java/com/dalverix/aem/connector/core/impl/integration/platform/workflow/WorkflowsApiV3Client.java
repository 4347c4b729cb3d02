/*
 * Wraps a WorkflowsApi handle bound to one project id and turns lookups of a user's allowed
 * workflows into filter commands scoped to that project.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.workflow;

import com.dalverix.aem.connector.core.impl.integration.platform.WorkflowApiClient;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.dalverix.api.internal.workflows.v3.WorkflowsApi;
import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowFilterCommandPTO;
import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowPTO;

import org.apache.commons.collections4.CollectionUtils;

public class WorkflowsApiV3Client implements WorkflowApiClient {
    private final WorkflowsApi workflowsApi;
    private final String projectId;

    public WorkflowsApiV3Client(WorkflowsApi workflowsApi, String projectId) {
        // Both values are required, so a null fails here rather than at the first request.
        this.workflowsApi = Objects.requireNonNull(workflowsApi);
        this.projectId = Objects.requireNonNull(projectId);
    }

    @Override
    public void close() throws Exception {
        // Closing this client closes the wrapped API handle it was given.
        workflowsApi.close();
    }

    @Override
    public List<UserWorkflowPTO> getUserAllowedWorkflows(String accountUid, List<String> workflowUids) {
        UserWorkflowFilterCommandPTO userWorkflowFilterCommandPTO = new UserWorkflowFilterCommandPTO();
        userWorkflowFilterCommandPTO.setProjectId(projectId);
        // A null or empty list leaves the uid filter unset, so only the project id restricts the
        // query. Otherwise the uids go into a set, so ["a","a","b"] becomes {"a","b"}.
        if (CollectionUtils.isNotEmpty(workflowUids)) {
            userWorkflowFilterCommandPTO.setWorkflowUids(workflowUids.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toSet()));
        }
        return workflowsApi.getUserAllowedWorkflows(accountUid, userWorkflowFilterCommandPTO).getItems();
    }
}
