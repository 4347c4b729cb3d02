package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;

/**
 * Factory to create configuration bound adapter of {@linkplain JobFacadeApi}.
 *
 * @see JobFacadeApi
 */
public interface JobFacadeApiAdapterFactory {
	/**
	 * @param configuration configuration bound with an instance of {@linkplain JobFacadeApi}
	 * @return configured instance of {@linkplain JobFacadeApi}
	 */
	JobFacadeApi createClient(DalverixConfig configuration);
}
