/*
 * Starts AEM Granite translation workflows from connector Parameters. Each public method checks
 * the language copies it needs, flattens them into delimited strings and puts them with project
 * settings into a metadata map, then starts a model by repository path with a JCR_PATH payload.
 * Create and update start the create or update language copy model and pass the
 * prepare-translation-project model path as a parameter value. The sync method starts its model on
 * a translation job with no metadata, while the asset and form methods start the prepare model
 * directly. The class keeps no state between calls; every call works through the caller's
 * WorkflowSession.
 */
package com.dalverix.aem.connector.automation.impl.wcm.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.dalverix.aem.connector.automation.impl.Language;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.automation.impl.WcmWorkflows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"squid:S00115", "squid:S00107"})
@Service
@Component
public class WcmWorkflowsImpl implements WcmWorkflows {

    private static final Logger LOGGER = LoggerFactory.getLogger(WcmWorkflowsImpl.class);

    // Workflow models
    private static final String CREATE_LANGUAGE_COPY = "/etc/workflow/models/wcm-translation/create_language_copy/jcr:content/model";
    // Each model constant is a repository path handed to WorkflowSession.getModel when a workflow
    // starts; PREPARE_TRANSLATION_PROJECT is also sent as the value of
    // TRANSLATION_WORKFLOW_MODEL_PARAM.
    private static final String UPDATE_LANGUAGE_COPY = "/etc/workflow/models/wcm-translation/update_language_copy/jcr:content/model";
    public static final String SYNC_TRANSLATION_JOB = "/etc/workflow/models/wcm-translation/sync_translation_job/jcr:content/model";
    public static final String PREPARE_TRANSLATION_PROJECT = "/etc/workflow/models/wcm-translation/prepare_translation_project/jcr:content/model";

    // Workflow parameter names
    public static final String PROJECT_FOLDER_PATH_PARAM = "projectFolderPath";
    public static final String PROJECT_TYPE_PARAM = "projectType";
    public static final String TRANSLATION_WORKFLOW_MODEL_PARAM = "translationWorkflowModel";
    private static final String LAUNCH_TITLE_PARAM = "workflowLaunchTitle";
    public static final String WORKFLOW_TITLE_PARAM = "workflowTitle";
    private static final String IS_DEEP_PARAM = "deep";
    private static final String CREATE_NON_EMPTY_ANCESTORS_PARAM = "createNonEmptyAncestors";
    private static final String DESTINATION_LANGUAGE = "destinationLanguage";

    // Both locale constants map to the same key "language", so the meaning of that one key depends
    // on the model: create puts the first target code there, while update and the asset and form
    // variants put the source language there.
    private static final String UPDATE_WORKFLOW_SOURCE_LOCALE_PARAM = "language";
    private static final String CREATE_WORKFLOW_TARGET_LOCALE_PARAM = "language";

    private static final String PROJECT_FOLDER_LANGUAGE_REF_COUNT_PARAM = "projectFolderLanguageRefCount";
    public static final String PROJECT_TITLE_PARAM = "projectTitle";
    private static final String SOURCE_PATH_LIST_PARAM = "sourcePathList";
    private static final String LANGUAGE_LIST_PARAM = "languageList";
    public static final String TRANSLATE_LANGUAGES_PARAM = "translateLanguages";

    // Sent as PROJECT_TYPE_PARAM by the create, update, asset and form methods, so each of them
    // asks for a new multi-language project.
    public static final String ADD_NEW_MULTI_LANG_PROJECT_MODE = "add_new_multi_lang";

    // Keys used by the asset and form preparation calls; SOURCE_PATH_LIST and LANGUAGE_LIST hold
    // the same strings as the private SOURCE_PATH_LIST_PARAM and LANGUAGE_LIST_PARAM.
    public static final String LANGUAGE = "language";
    public static final String INITIATOR_USER_ID = "initiatorUserId";
    public static final String CREATED_COPIES = "createdCopies";
    public static final String UPDATE_ASSETS_WORKFLOW = "updateAssetsWorkflow";
    public static final String ASSET_UPDATE_SOURCE_ROOT = "assetUpdateSourceRoot";
    public static final String SOURCE_PATH_LIST = "sourcePathList";
    public static final String LANGUAGE_LIST = "languageList";
    public static final String ADD_ASSET = "addAsset";
    public static final String ADD_EMBEDDED_ASSETS  = "addEmbeddedAssets";

    @Override
    public void createLanguageCopy(
            WorkflowSession workflowSession,
            String sourcePagePath,
            Parameters parameters
    ) throws WorkflowException {
        // The list must hold at least one copy, because the code reads index 0 below;
        // CollectionUtils.isEmpty treats null as empty, so a null list also ends here with the
        // project and source page named.
        if (CollectionUtils.isEmpty(parameters.getLanguageCopies())) {
            throw new WorkflowException(
                    String.format(
                            "List of target languages is empty for project=\"%s\", source page=\"%s\"",
                            parameters.getTitle(),
                            sourcePagePath
                    )
            );
        }

        // The codes are comma-joined without removing duplicates, for example copies in fr and de
        // give "fr,de". The result goes both into LANGUAGE_LIST_PARAM and into the log line.
        String languageList = parameters.getLanguageCopies().stream()
                .map(l -> l.getLanguage().getCode())
                .collect(Collectors.joining(","));

        Map<String, Object> workflowParameters = new HashMap<>();
        // The single "language" key can only carry one value, the first copy's code; the full set
        // of codes travels in languageList.
        workflowParameters.put(
                CREATE_WORKFLOW_TARGET_LOCALE_PARAM,
                parameters.getLanguageCopies().get(0).getLanguage().getCode()
        );
        workflowParameters.put(CREATE_NON_EMPTY_ANCESTORS_PARAM, parameters.isCreateNonEmptyAncestors());
        workflowParameters.put(IS_DEEP_PARAM, parameters.isDeep());
        workflowParameters.put(TRANSLATION_WORKFLOW_MODEL_PARAM, PREPARE_TRANSLATION_PROJECT);
        workflowParameters.put(PROJECT_TYPE_PARAM, ADD_NEW_MULTI_LANG_PROJECT_MODE);
        workflowParameters.put(PROJECT_FOLDER_PATH_PARAM, parameters.getFolderPath());
        // The count is the raw number of copies as a string, duplicates included, so three copies
        // give "3".
        workflowParameters.put(
                PROJECT_FOLDER_LANGUAGE_REF_COUNT_PARAM,
                String.valueOf(parameters.getLanguageCopies().size())
        );
        workflowParameters.put(PROJECT_TITLE_PARAM, parameters.getTitle());
        workflowParameters.put(LANGUAGE_LIST_PARAM, languageList);

        // The payload is the source page, and the copies are described only through the metadata
        // map.
        startWorkflow(workflowSession, CREATE_LANGUAGE_COPY, sourcePagePath, workflowParameters);

        LOGGER.info("Started 'WCM: Create Language Copy' workflow for path=\"{}\", language=\"{}\"", sourcePagePath,
                languageList);
    }

    @Override
    public void updateLanguageCopy(
            WorkflowSession workflowSession,
            Parameters parameters
    ) throws WorkflowException {
        if (CollectionUtils.isEmpty(parameters.getLanguageCopies())) {
            throw new WorkflowException(
                    String.format(
                            "List of target languages is empty for project=\"%s\"",
                            parameters.getTitle()
                    )
            );
        }

        // Paths are joined with ";" and codes with ",", and the codes are made distinct. For
        // example, copies /a/fr (fr), /b/fr (fr) and /a/de (de) give "/a/fr;/b/fr;/a/de" and
        // "fr,de", while the ref count below is still "3".
        String sourcePathList = parameters.getLanguageCopies().stream()
                .map(l -> l.getPath())
                .collect(Collectors.joining(";"));
        String languageList = parameters.getLanguageCopies().stream()
                .map(l -> l.getLanguage().getCode())
                .distinct()
                .collect(Collectors.joining(","));

        Map<String, Object> workflowParameters = new HashMap<>();
        // The source language goes under "language" and the first copy's code under
        // destinationLanguage.
        workflowParameters.put(UPDATE_WORKFLOW_SOURCE_LOCALE_PARAM, parameters.getSourceLanguage());
        workflowParameters.put(
                DESTINATION_LANGUAGE,
                parameters.getLanguageCopies().get(0).getLanguage().getCode()
        );
        workflowParameters.put(CREATE_NON_EMPTY_ANCESTORS_PARAM, parameters.isCreateNonEmptyAncestors());
        workflowParameters.put(IS_DEEP_PARAM, parameters.isDeep());
        // The launch title comes from the source page title through buildLaunchTitle, so that
        // title must not be null.
        workflowParameters.put(LAUNCH_TITLE_PARAM, buildLaunchTitle(parameters));
        workflowParameters.put(TRANSLATION_WORKFLOW_MODEL_PARAM, PREPARE_TRANSLATION_PROJECT);
        workflowParameters.put(PROJECT_TYPE_PARAM, ADD_NEW_MULTI_LANG_PROJECT_MODE);
        workflowParameters.put(PROJECT_FOLDER_PATH_PARAM, parameters.getFolderPath());
        workflowParameters.put(
                PROJECT_FOLDER_LANGUAGE_REF_COUNT_PARAM,
                String.valueOf(parameters.getLanguageCopies().size())
        );
        workflowParameters.put(PROJECT_TITLE_PARAM, parameters.getTitle());
        workflowParameters.put(SOURCE_PATH_LIST_PARAM, sourcePathList);
        workflowParameters.put(LANGUAGE_LIST_PARAM, languageList);

        // Here the payload is the first language copy's path, not a source page; the other paths
        // reach the model only through sourcePathList.
        startWorkflow(
                workflowSession,
                UPDATE_LANGUAGE_COPY,
                parameters.getLanguageCopies().get(0).getPath(),
                workflowParameters
        );

        LOGGER.info(
                "Started 'WCM: Update Language Copy' workflow for paths=\"{}\", languages=\"{}\"",
                sourcePathList,
                languageList
        );
    }

    @Override
    public void syncTranslationJob(
            WorkflowSession workflowSession,
            String translationJobPath
    ) throws WorkflowException {
        // The empty map means the sync model receives only its payload path.
        startWorkflow(workflowSession, SYNC_TRANSLATION_JOB, translationJobPath, new HashMap<>());

        LOGGER.info("Started 'WCM: Sync Translation Job' workflow for path=\"{}\"", translationJobPath);
    }

    @Override
    public void prepareAssetLanguageCopy(WorkflowSession workflowSession, Parameters parameters)
            throws WorkflowException {
        // Expects at least one copy and one source path. Index 0 is read from both below, so an
        // empty list is rejected here with the project named.
        if (CollectionUtils.isEmpty(parameters.getLanguageCopies())
                || CollectionUtils.isEmpty(parameters.getSourcePaths())) {
            throw new WorkflowException(
                    String.format(
                            "List of target languages or source paths is empty for project=\"%s\"",
                            parameters.getTitle()
                    )
            );
        }

        // The array of copy paths is used three times: ";"-joined as sourcePathList, stored as
        // CREATED_COPIES, and its first element becomes the payload.
        String[] languageCopies = parameters.getLanguageCopies().stream()
                .map(LanguageCopyManager.LanguageCopy::getPath)
                .toArray(String[]::new);

        String sourcePathList = StringUtils.join(languageCopies, ";");
        // Unlike update, the distinct codes are joined with ";" here, so fr and de give "fr;de",
        // and that one string serves as both TRANSLATE_LANGUAGES_PARAM and the languageList
        // metadata.
        String languageList = parameters.getLanguageCopies().stream()
                .map(l -> l.getLanguage().getCode())
                .distinct()
                .collect(Collectors.joining(";"));

        Map<String, Object> workflowParameters = new HashMap<>();
        workflowParameters.put(TRANSLATION_WORKFLOW_MODEL_PARAM, PREPARE_TRANSLATION_PROJECT);
        workflowParameters.put(PROJECT_TYPE_PARAM, ADD_NEW_MULTI_LANG_PROJECT_MODE);
        workflowParameters.put(PROJECT_TITLE_PARAM, parameters.getTitle());
        workflowParameters.put(PROJECT_FOLDER_PATH_PARAM, parameters.getFolderPath());
        workflowParameters.put(TRANSLATE_LANGUAGES_PARAM, languageList);
        workflowParameters.put(WORKFLOW_TITLE_PARAM, buildLaunchTitle(parameters));
        workflowParameters.put(LANGUAGE, parameters.getSourceLanguage()); //source page locale
        workflowParameters.put(INITIATOR_USER_ID, parameters.getInitiatorUserID());
        workflowParameters.put(CREATED_COPIES, languageCopies);
        // The flag is put in as the string "true", not a Boolean.
        workflowParameters.put(UPDATE_ASSETS_WORKFLOW, "true");
        // Only the first source path is passed as the asset update root; any further source paths
        // are not sent.
        workflowParameters.put(ASSET_UPDATE_SOURCE_ROOT, parameters.getSourcePaths().get(0));

        WorkflowModel workflowModel = workflowSession.getModel(PREPARE_TRANSLATION_PROJECT);

        // The startWorkflow helper is not used because the source path and language lists must
        // also be written into the WorkflowData metadata map, in addition to the parameter map
        // passed to startWorkflow.
        WorkflowData workflowData = workflowSession.newWorkflowData("JCR_PATH", languageCopies[0]);
        workflowData.getMetaDataMap().put(SOURCE_PATH_LIST_PARAM, sourcePathList);
        workflowData.getMetaDataMap().put(LANGUAGE_LIST_PARAM, languageList);

        workflowSession.startWorkflow(workflowModel, workflowData, workflowParameters);

        LOGGER.info(
                "Started 'Workflow to Prepare Translation Project' workflow for paths=\"{}\", languages=\"{}\"",
                sourcePathList,
                languageList
        );
    }

    @Override
    public void prepareFormLanguageCopy(WorkflowSession workflowSession, Parameters parameters)
            throws WorkflowException {
        // There is no emptiness check: an empty copy list starts no workflow, while at least one
        // copy together with an empty source path list fails on get(0) below.
        List<String> targetLanguages = parameters.getLanguageCopies().stream()
                .map(LanguageCopyManager.LanguageCopy::getLanguage)
                .map(Language::getCode)
                .collect(Collectors.toList());

        // The method starts one workflow per code, duplicates included, and suffixes each project
        // title with its code, so the title "Forms" with fr and de yields "Forms(fr)" and
        // "Forms(de)".
        for (String destinationLanguage : targetLanguages) {
            Map<String, Object> workflowParameters = new HashMap<>();
            WorkflowModel workflowModel = workflowSession.getModel(PREPARE_TRANSLATION_PROJECT);

            // Both asset flags are Boolean false, so these projects are asked not to add assets or
            // embedded assets.
            workflowParameters.put(ADD_ASSET, false);
            workflowParameters.put(ADD_EMBEDDED_ASSETS, false);
            workflowParameters.put(LANGUAGE, parameters.getSourceLanguage());
            workflowParameters.put(PROJECT_TITLE_PARAM, parameters.getTitle() + "(" + destinationLanguage + ")");
            workflowParameters.put(PROJECT_FOLDER_PATH_PARAM, parameters.getFolderPath());
            workflowParameters.put(DESTINATION_LANGUAGE, destinationLanguage);
            workflowParameters.put(PROJECT_TYPE_PARAM, ADD_NEW_MULTI_LANG_PROJECT_MODE);

            // Every workflow in the loop takes the first source path as its payload.
            WorkflowData workflowData = workflowSession.newWorkflowData("JCR_PATH",
                    parameters.getSourcePaths().get(0));

            workflowSession.startWorkflow(workflowModel, workflowData, workflowParameters);
        }

    }

    // Drops every character outside the regex's allowed class and then keeps at most the first 35
    // characters. StringUtils.substring returns shorter strings unchanged, so "Team Page!" becomes
    // "Team Page" (9 characters).
    private static String buildLaunchTitle(Parameters parameters) {
        return StringUtils.substring(
                parameters.getSourcePageTitle().replaceAll("[^a-zA-Z0-9-_ ]", ""), 0, 35
        );
    }

    // Shared start path for create, update and sync: it resolves the model by path, wraps the
    // payload path as JCR_PATH data and starts the workflow with the given map as metadata.
    private void startWorkflow(
            WorkflowSession workflowSession,
            String modelPath,
            String payloadPath,
            Map<String, Object> parameters
    ) throws WorkflowException {
        WorkflowModel workflowModel = workflowSession.getModel(modelPath);

        WorkflowData workflowData = workflowSession.newWorkflowData("JCR_PATH", payloadPath);

        workflowSession.startWorkflow(workflowModel, workflowData, parameters);
    }

}
