/*
 * Declares three lock operations, take, renew and release, on the settings given, each returning a
 * boolean result.
 */
package com.dalverix.aem.connector.context.impl.connection.config;

import com.dalverix.aem.connector.context.impl.ContextLockSettings;

public interface ContextLockService {
	boolean tryLock(ContextLockSettings captureSettings);
	boolean renewLock(ContextLockSettings captureSettings);
	boolean unlock(ContextLockSettings captureSettings);
}
