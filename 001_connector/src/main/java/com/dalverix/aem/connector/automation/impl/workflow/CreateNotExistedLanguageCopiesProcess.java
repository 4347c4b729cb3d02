/*
 * Workflow step that creates missing language copies of a page. It takes the page path from the
 * work item payload and the target locale codes and deep flag from the job parameters, then passes
 * them to a hook that subclasses implement. Any exception from the hook is logged and rethrown as
 * a WorkflowException, which fails the step.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.common.collect.FluentIterable;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;

import java.util.Set;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CreateNotExistedLanguageCopiesProcess extends ContextAwareWorkflowProcess {

    private static final Logger LOGGER= LoggerFactory.getLogger(CreateNotExistedLanguageCopiesProcess.class);

    @Override
    public void executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {

        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        // The cast expects the payload to be a path string. This line and the parameter reads
        // below sit outside the try, so their exceptions propagate without being wrapped.
        String payloadPagePath = (String) workItem.getWorkflowData().getPayload();

        JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);
        Set<String> targetLocales = workflowParameters.getTargetLocaleCodes();
        boolean isDeep = workflowParameters.isDeep();
        try {

            copyNotExistedLanguageCopies(resourceResolver, payloadPagePath, targetLocales, isDeep);

        } catch (Exception e) {
            LOGGER.error("Failed to create not existed language copies: ", e);
            throw new WorkflowException("Failed to create not existed language copies", e);
        }
    }

    /**
     * Wraps the copies the manager finds for the page so subclasses can chain filters over them.
     */
    protected FluentIterable<LanguageCopyManager.LanguageCopy> getLanguageCopies(LanguageCopyManager languageCopyManager, ResourceResolver resourceResolver, String pagePath) {
        Iterable<LanguageCopyManager.LanguageCopy> languageCopies = languageCopyManager.findLanguageCopies(resourceResolver, pagePath);
        return FluentIterable.from(languageCopies);
    }

    /**
     * Subclass hook that receives the payload page path, the requested locale codes and the deep
     * flag.
     */
    protected abstract void copyNotExistedLanguageCopies(ResourceResolver resourceResolver, String payloadPagePath, Set<String> targetLocales,
                                                                boolean isDeep) throws Exception;

}
