package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.core.impl.integration.platform.CustomFieldValue;
import com.dalverix.aem.connector.core.impl.integration.platform.Job;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * Details of a Dalverix job as shown in the dialog; the target locales are AEM locales.
 */
@Data
public class JobDetail {
    private String name;
    private Job.State state;
    private String dueDate;
    private List<CustomFieldValue> customFields;
    private Set<TargetLocale> targetLocales;
}
