/*
 * Supplies page-specific steps to the send-for-translation flow. The source language comes from
 * the payload page, and the source paths come from the job or fall back to the payload. Each
 * source is mapped to its existing language copies in the target locales. When the job is deep and
 * has excluded paths, subpages are expanded here and deep is switched off on the parameters;
 * otherwise deep is passed through. The parameters then go to WcmWorkflows.updateLanguageCopy.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.PageLanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;
import com.dalverix.aem.connector.core.Predicates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This process is responsible for:
 * - creating dalverix batch with authorized/non-authorized status for given translation jobUid
 * - put source content to translation request
 */
@Service
@Component
public class SendPageForTranslationProcess extends SendForTranslationProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(SendPageForTranslationProcess.class);

    @Reference
    private PageLanguageCopyManager languageCopyManager;

    @Reference
    private WcmWorkflows wcmWorkflows;

    @Override
    public void updateLanguageCopy(final WorkflowSession workflowSession,
                                   final WcmWorkflows.Parameters parameters) throws WorkflowException {
        wcmWorkflows.updateLanguageCopy(workflowSession, parameters);
    }

    @Override
    protected void putCustomWorkflowParams(final WcmWorkflows.Parameters parameters,
                                           final ResourceResolver resourceResolver,
                                           final WorkItem workItem) {

        JobWorkflowParameters workflowParameters = new JobWorkflowParameters(workItem);

        String payload = (String) workItem.getWorkflowData().getPayload();
        // The source language always comes from the payload, even when the job lists other source
        // paths.
        Language sourceLanguage = languageCopyManager.getLanguage(resourceResolver, payload);
        parameters.setSourceLanguage(sourceLanguage.getCode());

        List<String> sourcePaths = workflowParameters.getSourcePathList();
        // A null or empty list from the job falls back to the payload alone.
        if (CollectionUtils.isEmpty(sourcePaths)) {
            sourcePaths = Collections.singletonList(payload);
        }
        List<LanguageCopyManager.LanguageCopy> languageCopies = new ArrayList<>();
        if (workflowParameters.isDeep() && !workflowParameters.getExcludedPathList().isEmpty()) {
            // subpages are collected explicitly so that excluded paths are skipped
            Set<String> excludedPaths = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            excludedPaths.addAll(workflowParameters.getExcludedPathList());
            for (String sourcePath : sourcePaths) {
                List<String> childrenPaths = languageCopyManager.getSubpagesPaths(resourceResolver, sourcePath, excludedPaths);
                // Each subpage path is mapped to its filtered language copies and the results are
                // appended; copies coming from different source paths are not de-duplicated.
                List<LanguageCopyManager.LanguageCopy> copies = childrenPaths.stream()
                        .flatMap(childPath -> getLanguageCopiesForLocales(resourceResolver, childPath, workflowParameters.getTargetLocaleCodes()).stream())
                        .collect(Collectors.toList());
                languageCopies.addAll(copies);
            }
            // The subpages are already listed one by one, so deep is turned off for the later
            // language copy update.
            parameters.setDeep(false);
            parameters.setLanguageCopies(languageCopies);
        } else {
            for (String sourcePath : sourcePaths) {
                List<LanguageCopyManager.LanguageCopy> copies = getLanguageCopiesForLocales(resourceResolver, sourcePath,
                        workflowParameters.getTargetLocaleCodes());
                languageCopies.addAll(copies);
            }
            // Without exclusions the deep flag passes through unchanged, and only the top-level
            // source paths get copies here.
            parameters.setDeep(workflowParameters.isDeep());
            parameters.setLanguageCopies(languageCopies);
        }
    }

    private List<LanguageCopyManager.LanguageCopy> getLanguageCopiesForLocales(final ResourceResolver resourceResolver, final String path,
                                                                               final Set<String> locales) {
        // Keeps copies whose locale code is in the target set, the same filter the form process
        // uses, followed here by an existence check.
        final List<LanguageCopyManager.LanguageCopy> languageCopies = StreamSupport
                .stream(languageCopyManager.findLanguageCopies(resourceResolver, path).spliterator(), false)
                .filter(WorkflowUtil.byLocaleCode(Predicates.in(locales)))
                .collect(Collectors.toList());
        final List<String> nonExisted = languageCopies.stream()
                .filter(languageCopy -> !languageCopy.exists())
                .map(LanguageCopyManager.LanguageCopy::getPath)
                .collect(Collectors.toList());
        // Returns the filtered list directly when every copy exists; otherwise it logs the missing
        // paths joined with ";" and drops them. For example, copies de (existing) and fr (missing)
        // give a warning for the fr path and a list with only de.
        if (nonExisted.isEmpty()) {
            return languageCopies;
        }
        LOGGER.warn("These content=\"{}\" is not existed, so it will not be requested for translation.", String.join(";", nonExisted));
        return languageCopies.stream().filter(LanguageCopyManager.LanguageCopy::exists).collect(Collectors.toList());
    }

    protected void bindLanguageCopyManager(final PageLanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    /**
     * Unbinding clears the field only if it still holds that same manager.
     */
    protected void unbindLanguageCopyManager(final PageLanguageCopyManager manager) {
        if (languageCopyManager == manager) {
            languageCopyManager = null;
        }
    }

    protected void bindWcmWorkflows(final WcmWorkflows wcmWorkflows) {
        this.wcmWorkflows = wcmWorkflows;
    }

    protected void unbindWcmWorkflows(final WcmWorkflows workflows) {
        if (wcmWorkflows == workflows) {
            wcmWorkflows = null;
        }
    }
}
