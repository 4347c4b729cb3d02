/*
 * Workflow step that marks a translation as machine translation. It adapts the session to a
 * resource resolver, reads the payload path and finds the MachineTranslationCloudConfig for that
 * path. When that config's default provider workflow for the content kind is MACHINE_TRANSLATION,
 * it stores translationMethod=MACHINE in the workflow's metadata. A missing resolver, payload or
 * cloud config ends the step quietly with nothing written. Failures while looking up or checking
 * the config are logged and rethrown as WorkflowException.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.automation.ui.ServletUtils;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {WorkflowProcess.class})
public class DetermineTranslationMethodProcess extends ContextAwareWorkflowProcess implements WorkflowProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(DetermineTranslationMethodProcess.class);

    public static final String MACHINE_TRANSLATION_VALUE = "MACHINE";
    private static final String DAM_ROOT_FOLDER = "/content/dam";

    @Reference
    private ServletUtils servletUtils;

    @Override
    protected void executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);

        // Returning here, rather than throwing, lets the step complete without setting a
        // translation method.
        if (resourceResolver == null) {
            LOGGER.warn("Could not adapt WorkflowSession to ResourceResolver");
            return;
        }

        String payloadPath = (String) workItem.getWorkflowData().getPayload();
        if (payloadPath == null) {
            LOGGER.warn("Workflow payload path is null");
            return;
        }

        try {
            MachineTranslationCloudConfig machineTranslationCloudConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, payloadPath, MachineTranslationCloudConfig.class);
            // Without a config the method can't be judged, so the key is left unset rather than
            // given another value.
            if (machineTranslationCloudConfig == null) {
                LOGGER.debug("No machine translation cloud config found for path: {}", payloadPath);
                return;
            }
            
            boolean isMachineTranslation = checkIfMachineTranslation(payloadPath, machineTranslationCloudConfig);
            
            if (isMachineTranslation) {
                // Written to the workflow data's map, not the step's own MetaDataMap argument, so
                // later steps of the same workflow can read it.
                workItem.getWorkflowData().getMetaDataMap().put("translationMethod", MACHINE_TRANSLATION_VALUE);
                LOGGER.info("Translation method set to MACHINE for payload: {}", payloadPath);
            } else {
                LOGGER.debug("Translation method is not MACHINE for payload: {}", payloadPath);
            }

        } catch (Exception e) {
            // Any exception, including runtime ones from the config lookup, becomes a
            // WorkflowException, so the step fails instead of completing silently.
            LOGGER.error("Error determining translation method for path: " + payloadPath, e);
            throw new WorkflowException("Failed to determine translation method", e);
        }
    }

    private boolean checkIfMachineTranslation(String path, MachineTranslationCloudConfig machineTranslationCloudConfig) {

        // Paths under the DAM root use the assets default and all other paths use the sites
        // default. For example, /content/dam/site/en/a.jpg is judged by the assets setting and
        // /content/site/en/home by the sites setting. Only the exact MACHINE_TRANSLATION value
        // counts.
        if (path.startsWith(DAM_ROOT_FOLDER)) {
            return machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForAssets() ==
                MachineTranslationCloudConfig.TranslationProviderWorkflow.MACHINE_TRANSLATION;
        } else {
            return machineTranslationCloudConfig.getDefaultTranslationProviderWorkflowForSites() ==
                MachineTranslationCloudConfig.TranslationProviderWorkflow.MACHINE_TRANSLATION;
        }
    }
}
