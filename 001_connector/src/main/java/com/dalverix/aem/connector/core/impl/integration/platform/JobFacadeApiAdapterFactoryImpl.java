/*
 * Hands out JobFacadeApi clients bound to a given DalverixConfig as an OSGi service. On activation
 * it copies the project name and version into the static LibNameVersionHolder, then createClient
 * passes the single shared factory and the config to the injected ApiInstanceBuilder.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.config.ProjectMetadata;
import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.api.sdk.LibNameVersionHolder;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.JobFacadeApiFactory;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Factory to create configuration bound instance of {@link JobFacadeApi}.
 *
 * @see JobFacadeApiAdapterFactory
 */
@Component
@Service(JobFacadeApiAdapterFactory.class)
@SuppressWarnings("PackageAccessibility")
public class JobFacadeApiAdapterFactoryImpl implements JobFacadeApiAdapterFactory {
	/**
	 * One factory instance serves every createClient call; the raw cast lets it be passed where
	 * AbstractApiFactory<JobFacadeApi> is expected.
	 */
	private final AbstractApiFactory<JobFacadeApi> apiFactory = (AbstractApiFactory) new JobFacadeApiFactory();

	@Reference
	private ApiInstanceBuilder apiInstanceBuilder;

    @Reference
    private ProjectMetadata projectMetadata;

    @Activate
	protected void activate() {
        // Runs in activate, after projectMetadata is injected; the holder is static, so these
        // values apply process-wide.
        LibNameVersionHolder.setClientLibName(projectMetadata.getName());
        LibNameVersionHolder.setClientLibVersion(projectMetadata.getVersion());
	}

	@Override
	public JobFacadeApi createClient(DalverixConfig configuration) {
		return apiInstanceBuilder.buildClient(apiFactory, configuration);
	}

	protected void bindApiInstanceBuilder(final ApiInstanceBuilder apiInstanceBuilder) {
		this.apiInstanceBuilder = apiInstanceBuilder;
	}

	protected void unbindApiInstanceBuilder(final ApiInstanceBuilder apiInstanceBuilder) {
		// Clears only when the same instance is being unbound, so a late unbind of an old
		// reference leaves a newer binding in place.
		if (this.apiInstanceBuilder == apiInstanceBuilder) {
			this.apiInstanceBuilder = null;
		}
	}

    protected void bindProjectMetadata(final ProjectMetadata metadata) {
        this.projectMetadata = metadata;
    }

    protected void unbindProjectMetadata(final ProjectMetadata metadata) {
        if (this.projectMetadata == metadata) {
            this.projectMetadata = null;
        }
    }
}
