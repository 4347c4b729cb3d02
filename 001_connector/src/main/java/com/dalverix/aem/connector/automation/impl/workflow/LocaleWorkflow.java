package com.dalverix.aem.connector.automation.impl.workflow;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/*
 * This class represents pair locale and workflowUid - config for translation
 * */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LocaleWorkflow {
    String targetLocale;
    String workflowUid;

    /**
     * Used to list every requested pair in the locale workflow validation error message.
     */
    @Override
    public String toString()
    {
        return "LocaleWorkflow(targetLocale=" + this.getTargetLocale() + ", workflowUid=" + this.getWorkflowUid() + ")";
    }
}
