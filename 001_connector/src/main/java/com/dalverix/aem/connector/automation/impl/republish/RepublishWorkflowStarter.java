package com.dalverix.aem.connector.automation.impl.republish;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;

import java.time.Instant;
import java.util.Date;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires the Dalverix re-translation workflow for one {@link MetadataRecord}
 * (re-translate in place, forced resubmission into the same job).
 *
 * <p>The workflow metadata is filled as follows:
 * <pre>
 *   WorkflowData wfData = workflowSession.newWorkflowData("JCR_PATH", sourcePath);
 *   MetaDataMap metaDataMap = wfData.getMetaDataMap();
 *   metaDataMap.put("targetLocaleCodes", new String[]{targetLanguage});
 *   metaDataMap.put("jobUid",         record.getDalverixJobUid());
 *   metaDataMap.put("authorizeJob",   Boolean.TRUE);
 *   metaDataMap.put("forceResubmission", Boolean.TRUE);
 *   metaDataMap.put("loggedUser",     record.getLoggedUser());
 *   metaDataMap.put("projectUid",     record.getDalverixProjectUid());
 *   metaDataMap.put("pseudo",         Boolean.FALSE);
 *   metaDataMap.put("customFields",   record.getCustomFields());
 *   metaDataMap.put("configSourceLocaleCode", record.getSourceLanguage());
 *   metaDataMap.put("sourcePathList", new String[]{record.getSourceContentPath()});
 *   if ("PAGE".equals(record.getFileType())) {
 *       metaDataMap.put("isDeep", Boolean.FALSE);
 *   }
 *   workflowSession.startWorkflow(workflowModel, wfData);
 * </pre>
 *
 * <p>This method only initiates the re-translation.
 */
@Component(service = RepublishWorkflowStarter.class, immediate = true)
public class RepublishWorkflowStarter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepublishWorkflowStarter.class);

    /**
     * Source tag carried on every auto-republish workflow.
     */
    static final String TRIGGER_SOURCE_AUTO_REPUBLISH = "AUTO_REPUBLISH";

    /**
     * Re-trigger the translation workflow for a single content item.
     *
     * @param resolver      resolver used to obtain the workflow session
     * @param record        the metadata record describing the original publish request
     * @param publishedDate the content's last seen publication date, stored on the workflow
     * @return {@code true} if the workflow was successfully started; {@code false}
     *         if the file type is unsupported, no workflow session is available,
     *         the model could not be loaded or workflow start threw
     */
    public boolean reTrigger(ResourceResolver resolver, MetadataRecord record, Instant publishedDate) {
        // The workflow model depends on the file type. Any other type, including a null one,
        // returns false before a workflow session is requested.
        String modelPath;
        String fileType = record.getFileType();
        if ("PAGE".equals(fileType)) {
            modelPath = "/etc/workflow/models/dalverix/wcm-translate/jcr:content/model";
        } else if ("ASSET".equals(fileType) || "CONTENTFRAGMENT".equals(fileType)) {
            modelPath = "/etc/workflow/models/dalverix/dam-translate/jcr:content/model";
        } else {
            LOGGER.error("auto-republish: unsupported fileType '{}', skipping {}",
                    fileType, record.getPath());
            return false;
        }

        // A resolver that can't adapt to a workflow session yields false instead of an exception,
        // so callers can skip this record and go on.
        WorkflowSession ws = resolver.adaptTo(WorkflowSession.class);
        if (ws == null) {
            LOGGER.error("auto-republish: could not adapt resolver to WorkflowSession; skipping {}",
                    record.getPath());
            return false;
        }

        try {
            WorkflowModel model = ws.getModel(modelPath);
            // A missing model at the fixed path is reported as false and nothing is started.
            if (model == null) {
                LOGGER.error("auto-republish: workflow model not found at {}", modelPath);
                return false;
            }

            // The source content path is both the JCR_PATH payload and the only entry of
            // sourcePathList.
            WorkflowData data = ws.newWorkflowData("JCR_PATH", record.getSourceContentPath());
            MetaDataMap meta = data.getMetaDataMap();
            meta.put("targetLocaleCodes", new String[] { record.getTargetLanguage() });
            meta.put("jobUid", record.getDalverixJobUid());
            meta.put("authorizeJob", Boolean.TRUE);
            meta.put("forceResubmission", Boolean.TRUE);
            meta.put("loggedUser", record.getLoggedUser());
            meta.put("projectUid", record.getDalverixProjectUid());
            meta.put("pseudo", Boolean.FALSE);
            meta.put("customFields", record.getCustomFields());
            meta.put("configSourceLocaleCode", record.getSourceLanguage());
            meta.put("sourcePathList", new String[] { record.getSourceContentPath() });
            // Only pages get isDeep=false. For assets and content fragments the key is left unset.
            if ("PAGE".equals(fileType)) {
                meta.put("isDeep", Boolean.FALSE);
            }

            // Auto-republish tagging: marks the workflow's trigger source and the publication date it reacts to.
            meta.put("dalverixTriggerSource", TRIGGER_SOURCE_AUTO_REPUBLISH);
            // publishedDate must be non-null: Date.from throws on null, and that exception isn't
            // caught below.
            meta.put("dalverixLastSeenPublishedAt", Date.from(publishedDate));

            ws.startWorkflow(model, data);
            LOGGER.info("auto-republish triggered: model={}, payload={}",
                    modelPath, record.getSourceContentPath());
            // True means the workflow was started, not that the re-translation finished.
            return true;
        } catch (WorkflowException e) {
            LOGGER.error("auto-republish: failed to start re-translation workflow for {}",
                    record.getPath(), e);
            return false;
        }
    }
}
