/*
 * Supplies a job-batches API client built from a given connector configuration.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.api.jobbatches.v1.JobBatchesApi;

public interface JobBatchesApiAdapterFactory {
    public JobBatchesApi createClient(DalverixConfig connectorConfig);
}
