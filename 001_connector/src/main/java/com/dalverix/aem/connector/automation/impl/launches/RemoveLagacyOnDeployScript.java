/*
 * Service type for the component that removes legacy repository nodes at deploy.
 */
package com.dalverix.aem.connector.automation.impl.launches;

public interface RemoveLagacyOnDeployScript {
}
