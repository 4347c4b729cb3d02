/*
 * Root of the DTO tree that Converter builds: project title, languages, path, identifiers and cq
 * configuration, plus the converted jobs, each holding its translation objects.
 */
package com.dalverix.aem.connector.automation.ui.debug.dto;

import com.dalverix.aem.connector.automation.impl.Language;
import lombok.Builder;
import lombok.Getter;

import java.util.Collection;

@Builder
@Getter
public class TranslationProjectDTO {

    String title;
    Language sourceLanguage;
    Collection<Language> targetLanguages;
    String path;

    String batchUID;
    String jobUID;

    Collection<TranslationJobDTO> translationJobs;


    String cqConf;
    String configSourceLocaleCode;

    String projectUid;

}
