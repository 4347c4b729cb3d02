/*
 * Turns the translation domain model into the debug DTO tree, top down. A project becomes a
 * TranslationProjectDTO whose jobs are each converted into a TranslationJobDTO, and each job's
 * objects are in turn converted into TranslationObjectDTOs. The three convert overloads are picked
 * by argument type, so each Converter::convert reference inside a stream resolves to the job or
 * object variant. Scalar values are copied field by field, and the job and object collections are
 * gathered into new lists.
 */
package com.dalverix.aem.connector.automation.ui.debug.dto;

import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationObject;
import com.dalverix.aem.connector.automation.impl.TranslationProject;

import java.util.stream.Collectors;

public class Converter {

    /**
     * Builds the whole tree in one call, because the job overload converts each job's objects
     * itself. A null job collection throws NullPointerException at stream().
     */
    public static TranslationProjectDTO convert(TranslationProject project) {
        return TranslationProjectDTO.builder()
                .batchUID(project.getBatchUid())
                .cqConf(project.getCqConf())
                .jobUID(project.getJobUid())
                .configSourceLocaleCode(project.getConfigSourceLocaleCode())
                .path(project.getPath())
                .sourceLanguage(project.getSourceLanguage())
                .targetLanguages(project.getTargetLanguages())
                .title(project.getTitle())
                .translationJobs(project.getTranslationJobs().stream().map(Converter::convert).collect(Collectors.toList()))
                .projectUid(project.getProjectUid())
                .build();
    }

    /**
     * Keeps the Granite TranslationStatus enum as it is, without turning it into text.
     */
    public static TranslationJobDTO convert(TranslationJob job) {
        return TranslationJobDTO.builder()
                .status(job.getStatus())
                .jobId(job.getJobId())
                .currentPollerAction(job.getCurrentPollerAction())
                .resourcePath(job.getResourcePath())
                .targetLanguage(job.getTargetLanguage())
                .translationObjects(job.getTranslationObjects().stream()
                        .map(Converter::convert)
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Renames getTranslationFileType() to fileType. The DTO holds no link back to its job or
     * project.
     */
    public static TranslationObjectDTO convert(TranslationObject obj) {
        return TranslationObjectDTO.builder()
                .fileType(obj.getTranslationFileType())
                .id(obj.getId())
                .mimeType(obj.getMimeType())
                .path(obj.getPath())
                .sourcePath(obj.getSourcePath())
                .status(obj.getStatus())
                .build();
    }

}
