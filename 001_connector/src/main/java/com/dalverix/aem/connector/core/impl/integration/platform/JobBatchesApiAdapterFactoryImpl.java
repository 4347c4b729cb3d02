/*
 * An OSGi service that builds job-batches API clients from connector configurations. On activation
 * it writes the project's name and version into the static LibNameVersionHolder before any client
 * is built. createClient then hands one JobBatchesApiFactory, held for the life of the component,
 * to ApiInstanceBuilder together with the configuration.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.config.ProjectMetadata;
import com.dalverix.api.jobbatches.util.LibNameVersionHolder;
import com.dalverix.api.jobbatches.v1.JobBatchesApi;
import com.dalverix.api.jobbatches.v1.JobBatchesApiFactory;
import com.dalverix.api.v2.client.AbstractApiFactory;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Service(JobBatchesApiAdapterFactory.class)
@Component
public class JobBatchesApiAdapterFactoryImpl implements JobBatchesApiAdapterFactory {
    /**
     * A single factory instance is shared by every createClient call; it is cast through the raw
     * type to match the field's generic type.
     */
    private final AbstractApiFactory<JobBatchesApi> apiFactory = (AbstractApiFactory) new JobBatchesApiFactory();

    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;
    @Reference
    private ProjectMetadata projectMetadata;

    @Activate
    protected void activate() {
        // These setters change static state, so the values are visible to everything that reads
        // LibNameVersionHolder, not just this component.
        LibNameVersionHolder.setClientLibName(projectMetadata.getName());
        LibNameVersionHolder.setClientLibVersion(projectMetadata.getVersion());
    }

    @Override
    public JobBatchesApi createClient(DalverixConfig connectorConfig) {
        return apiInstanceBuilder.buildClient(apiFactory, connectorConfig);
    }

    protected void bindApiInstanceBuilder(ApiInstanceBuilder apiInstanceBuilder) {
        this.apiInstanceBuilder = apiInstanceBuilder;
    }

    /**
     * The field is cleared only when the unbound instance is the one held, so a newer binding is
     * kept.
     */
    protected void unbindApiInstanceBuilder(ApiInstanceBuilder apiInstanceBuilder) {
        if (this.apiInstanceBuilder == apiInstanceBuilder) {
            this.apiInstanceBuilder = null;
        }
    }

    protected void bindProjectMetadata(ProjectMetadata projectMetadata) {
        this.projectMetadata = projectMetadata;
    }

    protected void unbindProjectMetadata(ProjectMetadata projectMetadata) {
        if (this.projectMetadata == projectMetadata) {
            this.projectMetadata = null;
        }
    }
}
