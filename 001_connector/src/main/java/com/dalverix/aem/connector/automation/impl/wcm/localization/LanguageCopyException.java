/*
 * Checked, message-only exception raised when a source asset has no language root.
 */
package com.dalverix.aem.connector.automation.impl.wcm.localization;

public class LanguageCopyException extends Exception
{
    public LanguageCopyException(String message)
    {
        super(message);
    }
}
