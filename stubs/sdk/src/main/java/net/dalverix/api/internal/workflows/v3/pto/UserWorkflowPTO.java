/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.workflows.v3.pto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserWorkflowPTO {
    private String workflowUid;
    private String workflowName;
    private List<LocalePairsPTO> localePairs;
}
