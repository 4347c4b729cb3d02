package com.dalverix.aem.connector.core.impl.integration.platform;

import java.util.List;

import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowPTO;

public interface WorkflowApiClient extends AutoCloseable {
  /**
   * Unlike the sibling clients, this declares no checked DalverixException.
   */
  public List<UserWorkflowPTO> getUserAllowedWorkflows(String aAccountUid, List<String> aWorkflowUids);
}
