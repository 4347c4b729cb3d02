/*
 * Checked exception wrapping repository failures while ending or detaching a live copy.
 */
package com.dalverix.aem.connector.automation.impl.wcm.localization;

public class LiveCopyException extends Exception {
	public LiveCopyException(String message, Throwable cause) {
		super(message, cause);
	}
}
