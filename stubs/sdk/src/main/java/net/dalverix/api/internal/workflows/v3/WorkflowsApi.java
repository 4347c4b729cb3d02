/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.workflows.v3;

import com.dalverix.api.v2.response.ListResponse;
import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowFilterCommandPTO;
import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowPTO;

/** Workflows the calling user may use. */
public interface WorkflowsApi extends AutoCloseable {
    ListResponse<UserWorkflowPTO> getUserAllowedWorkflows(String accountUid, UserWorkflowFilterCommandPTO filter);

    @Override
    void close();
}
