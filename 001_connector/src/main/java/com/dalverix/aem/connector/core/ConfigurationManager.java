/*
 * Supplies credential configurations and adds or removes Runnable listeners.
 */
package com.dalverix.aem.connector.core;

import java.util.Collection;

public interface ConfigurationManager {
    Collection<DalverixCredentials> getConfigurations();

    void addListener(Runnable listener);

    void removeListener(Runnable listener);
}
