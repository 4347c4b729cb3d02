package com.dalverix.aem.connector.automation.ui;

import lombok.Value;

/**
 * AEM target locale offered to the dialog: locale code and display name.
 */
@Value
public class TargetLocale {
    String code;
    String name;
}
