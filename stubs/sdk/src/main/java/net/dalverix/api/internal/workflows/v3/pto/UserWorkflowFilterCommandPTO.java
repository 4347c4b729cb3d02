/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.workflows.v3.pto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@NoArgsConstructor
public class UserWorkflowFilterCommandPTO {
    private String projectId;
    private Set<String> workflowUids;
}
