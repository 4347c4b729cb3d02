package com.dalverix.aem.connector.context;

import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.util.concurrent.Future;

/**
 * Basic Touchable Context Management interface.
 */
public interface ContextConnectionManager {
    /**
     * Initialize monitoring locks for all configured projects.
     * @return indicates of initialization success.
     */
    Future<Boolean> initializeContext();

    /**
     * Initialize monitoring locks for concrete configured projects.
     * @param config descriptor for the project that needs to acquire monitoring lock.
     * @return indicates of initialization success.
     */
    Future<Boolean> initializeContextForConfig(DalverixCloudConfig config);
}
