/*
 * Supplies form-specific steps to the shared send-for-translation flow. It reads the source
 * language from the first job source path and collects the language copies of the payload form
 * whose locale is among the job's target locales. It sets the payload as the only source path, and
 * the prepared parameters then go to WcmWorkflows.prepareFormLanguageCopy.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.dalverix.aem.connector.automation.impl.FormLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;
import com.dalverix.aem.connector.core.Predicates;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * This process is responsible for:
 * - creating dalverix batch with authorized/non-authorized status for given translation jobUid
 * - put source content to translation request
 */
@Service
@Component
public class SendFormForTranslationProcess extends SendForTranslationProcess {

    @Reference
    private WcmWorkflows wcmWorkflows;

    @Reference
    private FormLanguageCopyManager languageCopyManager;

    @Override
    protected void updateLanguageCopy(final WorkflowSession workflowSession,
                                      final WcmWorkflows.Parameters parameters) throws WorkflowException {
        // Form copies are prepared through prepareFormLanguageCopy rather than the
        // updateLanguageCopy call used for pages.
        wcmWorkflows.prepareFormLanguageCopy(workflowSession, parameters);
    }

    @Override
    protected void putCustomWorkflowParams(final WcmWorkflows.Parameters parameters,
                                           final ResourceResolver resourceResolver,
                                           final WorkItem workItem) {
        JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);

        // get(0) needs at least one source path in the job parameters; the language comes from
        // that path, not from the payload.
        Language sourceLanguage = languageCopyManager.getLanguage(resourceResolver,
                workflowParameters.getSourcePathList().get(0));

        // The payload is cast to String, so it must be a repository path; it serves both as the
        // lookup root for language copies and as the single source path.
        String payload = (String) workItem.getWorkflowData().getPayload();
        List<LanguageCopyManager.LanguageCopy> languageCopies = getLanguageCopies(resourceResolver, workflowParameters.getTargetLocaleCodes(), payload);

        parameters.setInitiatorUserID(workItem.getWorkflow().getInitiator());
        parameters.setLanguageCopies(languageCopies);
        parameters.setSourceLanguage(sourceLanguage.getCode());
        parameters.setSourcePaths(Collections.singletonList(payload));
    }

    private List<LanguageCopyManager.LanguageCopy> getLanguageCopies(
            final ResourceResolver resourceResolver, final Collection<String> targetLocales, final String sourcePath) {
        // Keeps each copy found for the source path whose locale code is in the target set,
        // whether or not the copy exists; for targets {de, fr} and copies de, fr, es, it returns
        // de and fr.
        return StreamSupport.stream(languageCopyManager.findLanguageCopies(resourceResolver, sourcePath).spliterator(), false)
                .filter(WorkflowUtil.byLocaleCode(Predicates.in(targetLocales)))
                .collect(Collectors.toList());
    }

    protected void bindWcmWorkflows(final WcmWorkflows wcmWorkflows) {
        this.wcmWorkflows = wcmWorkflows;
    }

    protected void unbindWcmWorkflows(final WcmWorkflows workflows) {
        if (wcmWorkflows == workflows) {
            wcmWorkflows = null;
        }
    }

    protected void bindLanguageCopyManager(final FormLanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    protected void unbindLanguageCopyManager(final FormLanguageCopyManager manager) {
        if (languageCopyManager == manager) {
            languageCopyManager = null;
        }
    }
}
