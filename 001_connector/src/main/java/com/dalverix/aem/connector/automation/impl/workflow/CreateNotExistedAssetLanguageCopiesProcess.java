/*
 * Workflow step that, for each source path in the job's workflow parameters, looks up the asset
 * language copies, filters them with a predicate built from the target locale codes, and asks the
 * AssetLanguageCopyManager to create copies for those codes. The manager is an injected OSGi
 * reference set by the bind and unbind methods, and the same instance both finds and creates
 * copies. Processing is sequential, and the first failure stops the loop.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.core.Predicates;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class CreateNotExistedAssetLanguageCopiesProcess extends ContextAwareWorkflowProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateNotExistedAssetLanguageCopiesProcess.class);

    private static final String CREATE_LANGUAGE_COPY_ERROR_MESSAGE = "Failed to create asset language copy path=\"%s\"";

    @Reference
    protected AssetLanguageCopyManager languageCopyManager;

    @Override
    public void executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap)
            throws WorkflowException {
        JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);
        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        // The paths are handled in list order, and a failure on one path throws before any later
        // path is processed.
        for (String sourcePath : workflowParameters.getSourcePathList()) {
            try {
                // The stream is collected into a List and kept as an Iterable, so it can be
                // streamed again twice below.
                Iterable<LanguageCopyManager.LanguageCopy> languageCopies = StreamSupport.stream(languageCopyManager
                        .findLanguageCopies(resourceResolver, sourcePath).spliterator(), false)
                        .filter(WorkflowUtil.byLocaleCode(Predicates.in(workflowParameters.getTargetLocaleCodes())))
                        .collect(Collectors.toList());
                // The language and path lists come from the same filtered copies in the same
                // order, so index i of each refers to the same copy.
                List<String> targetLanguages = StreamSupport.stream(languageCopies.spliterator(), false)
                        .map(languageCopy -> languageCopy.getLanguage().getCode()).collect(Collectors.toList());
                List<String> targetPaths = StreamSupport.stream(languageCopies.spliterator(), false)
                        .map(LanguageCopyManager.LanguageCopy::getPath).collect(Collectors.toList());
                // The manager receives the source path and the filtered language codes; the paths
                // are computed only for the log line.
                languageCopyManager.createLanguageCopy(sourcePath, targetLanguages);
                LOGGER.info("Updated language DAM paths=\"{}\" from source path=\"{}\"", StringUtils.join(targetPaths, ";"),
                        sourcePath);
            } catch (Exception e) {
                LOGGER.error(String.format(CREATE_LANGUAGE_COPY_ERROR_MESSAGE, sourcePath), e);
                throw new WorkflowException(String.format(CREATE_LANGUAGE_COPY_ERROR_MESSAGE, sourcePath), e);
            }
        }
    }

    protected void bindLanguageCopyManager(AssetLanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    /**
     * The manager is set to null only when the instance being unbound is the current one, so an
     * older unbind cannot clear a newer binding.
     */
    protected void unbindLanguageCopyManager(AssetLanguageCopyManager languageCopyManager) {
        if (this.languageCopyManager == languageCopyManager) {
            this.languageCopyManager = null;
        }
    }
}
