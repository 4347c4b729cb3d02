/*
 * Builds one platform client per connector configuration by combining clients made for that
 * configuration with shared OSGi services. createClient asks the file and job-batch factories for
 * clients built from the given config, wraps the five helper services in a new upload configurer,
 * and passes them, a new ProcessorService and the config's project id to
 * ApiV2DalverixPlatformClient. The injected references live in fields that the container sets and
 * clears through the bind/unbind pairs below. createClient reads those fields, so it needs every
 * reference to be bound when it is called.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.config.CallbackUriProviderConfig;
import com.dalverix.aem.connector.core.impl.config.StringDuplicatesProcessor;
import com.dalverix.aem.connector.core.impl.config.TranslatableContentConfigurationsService;
import com.dalverix.aem.connector.core.impl.integration.ResourceNamespaceResolver;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.processor.ProcessorService;
import com.dalverix.api.jobbatches.v1.JobBatchesApi;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class ApiV2DalverixPlatformClientFactory implements DalverixPlatformClientFactory {

    @Reference
    private FileApiClientFactory fileApiClientFactory;
    @Reference
    private StringDuplicatesProcessor stringDuplicatesProcessor;
    @Reference
    private JsonAutoDetectStringProcessor jsonAutoDetectStringProcessor;
    @Reference
    private ResourceNamespaceResolver resourceNamespaceResolver;
    @Reference
    private CallbackUriProviderConfig callbackUriProviderConfig;
    @Reference
    private TranslatableContentConfigurationsService translatableContentConfigurationsService;


    /**
     * The field name says jobsBatches rather than jobBatches, and the bind/unbind method names
     * below follow that spelling.
     */
    @Reference
    private JobBatchesApiAdapterFactory jobsBatchesApiFactory;

    @Override
    public DalverixPlatformClient createClient(DalverixConfig connectorConfig) {
        // Both clients are created again on every call; nothing is cached between calls or shared
        // across configurations.
        FileApiClient fileApiClient = fileApiClientFactory.createClient(connectorConfig);
        JobBatchesApi jobBatchesApi = jobsBatchesApiFactory.createClient(connectorConfig);
        // The configurer's constructor calls requireNonNull on each service, so a reference that
        // is currently unbound (null) makes createClient throw NullPointerException here, before
        // any upload happens.
        FileUploadConfigurer fileUploadConfigurer = new FileUploadConfigurerImpl(stringDuplicatesProcessor,
                jsonAutoDetectStringProcessor, resourceNamespaceResolver, callbackUriProviderConfig, translatableContentConfigurationsService);
        // The project id comes from the same config that built the two API clients, so the client
        // and its project id always match.
        return new ApiV2DalverixPlatformClient(fileApiClient, jobBatchesApi, fileUploadConfigurer, processorService(), connectorConfig.getProjectId());
    }

    /**
     * Each platform client gets its own ProcessorService instance; none is shared between clients.
     */
    private ProcessorService processorService() {
        return new ProcessorService();
    }

    protected void bindFileApiClientFactory(FileApiClientFactory fileApiClientFactory) {
        this.fileApiClientFactory = fileApiClientFactory;
    }

    /**
     * The field is cleared only when the instance being unbound is the one held, so a late unbind
     * of a replaced service cannot wipe out a newer binding.
     */
    protected void unbindFileApiClientFactory(FileApiClientFactory fileApiClientFactory) {
        if (this.fileApiClientFactory == fileApiClientFactory) {
            this.fileApiClientFactory = null;
        }
    }

    protected void bindStringDuplicatesProcessor(StringDuplicatesProcessor stringDuplicatesProcessor) {
        this.stringDuplicatesProcessor = stringDuplicatesProcessor;
    }

    protected void unbindStringDuplicatesProcessor(StringDuplicatesProcessor stringDuplicatesProcessor) {
        if (this.stringDuplicatesProcessor == stringDuplicatesProcessor) {
            this.stringDuplicatesProcessor = null;
        }
    }

    protected void bindJsonAutoDetectStringProcessor(JsonAutoDetectStringProcessor jsonAutoDetectStringProcessor) {
        this.jsonAutoDetectStringProcessor = jsonAutoDetectStringProcessor;
    }

    protected void unbindJsonAutoDetectStringProcessor(JsonAutoDetectStringProcessor jsonAutoDetectStringProcessor) {
        if (this.jsonAutoDetectStringProcessor == jsonAutoDetectStringProcessor) {
            this.jsonAutoDetectStringProcessor = null;
        }
    }

    protected void bindResourceNamespaceResolver(ResourceNamespaceResolver resourceNamespaceResolver) {
        this.resourceNamespaceResolver = resourceNamespaceResolver;
    }

    protected void unbindResourceNamespaceResolver(ResourceNamespaceResolver resourceNamespaceResolver) {
        if (this.resourceNamespaceResolver == resourceNamespaceResolver) {
            this.resourceNamespaceResolver = null;
        }
    }

    protected void bindCallbackUriProviderConfig(CallbackUriProviderConfig callbackUriProviderConfig) {
        this.callbackUriProviderConfig = callbackUriProviderConfig;
    }

    protected void unbindCallbackUriProviderConfig(CallbackUriProviderConfig callbackUriProviderConfig) {
        if (this.callbackUriProviderConfig == callbackUriProviderConfig) {
            this.callbackUriProviderConfig = null;
        }
    }

    protected void bindTranslatableContentConfigurationsService(TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        this.translatableContentConfigurationsService = translatableContentConfigurationsService;
    }

    protected void unbindTranslatableContentConfigurationsService(TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        if (this.translatableContentConfigurationsService == translatableContentConfigurationsService) {
            this.translatableContentConfigurationsService = null;
        }
    }

    /**
     * Unlike the other references, this setter's name follows the field name rather than the
     * interface name.
     */
    protected void bindJobsBatchesApiFactory(JobBatchesApiAdapterFactory jobsBatchesApiFactory) {
        this.jobsBatchesApiFactory = jobsBatchesApiFactory;
    }

    protected void unbindJobsBatchesApiFactory(JobBatchesApiAdapterFactory jobsBatchesApiFactory) {
        if (this.jobsBatchesApiFactory == jobsBatchesApiFactory) {
            this.jobsBatchesApiFactory = null;
        }
    }
}
