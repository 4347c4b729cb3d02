/**
 * Declares the OSGi semantic version exported for this automation API package.
 */
@Version("5.9")
package com.dalverix.aem.connector.automation;

import org.osgi.annotation.versioning.Version;
