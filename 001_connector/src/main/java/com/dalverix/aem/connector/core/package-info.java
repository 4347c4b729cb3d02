/**
 * Marks the core API package with OSGi semantic version 5.9.
 */
@Version("5.9")
package com.dalverix.aem.connector.core;

import org.osgi.annotation.versioning.Version;
