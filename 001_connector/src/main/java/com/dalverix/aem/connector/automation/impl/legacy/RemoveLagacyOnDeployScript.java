package com.dalverix.aem.connector.automation.impl.legacy;

/**
 * Purpose:
 * Remove legacy stuff from installation
 */
public interface RemoveLagacyOnDeployScript {

}
