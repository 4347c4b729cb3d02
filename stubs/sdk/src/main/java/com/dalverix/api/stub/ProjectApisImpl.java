/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.files.v2.pto.FileItemPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.GetRecentlyPublishedFilesPTO;
import com.dalverix.api.files.v2.pto.RecentlyPublishedFileItemPTO;
import com.dalverix.api.files.v2.pto.RetrievalType;
import com.dalverix.api.projects.v2.ProjectsApi;
import com.dalverix.api.projects.v2.pto.LocaleDetailsPTO;
import com.dalverix.api.projects.v2.pto.ProjectDetailsPTO;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.api.v2.client.exception.client.ValidationErrorException;
import com.dalverix.api.v2.response.ListResponse;
import net.dalverix.api.internal.files.v2.pto.FileStringPTO;
import net.dalverix.api.internal.files.v2.pto.FileStringsResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Project details and the project's files (public and internal files APIs). */
public class ProjectApisImpl extends ApiBase implements ProjectsApi, FilesApi, net.dalverix.api.internal.files.v2.FilesApi {

    public ProjectApisImpl(Session session) {
        super(session);
    }

    @Override
    public ProjectDetailsPTO getProjectDetails(String projectId) {
        return inProject(projectId, project -> new ProjectDetailsPTO(project.uid, project.name, project.accountUid, project.sourceLocaleId,
                describe(project.sourceLocaleId), false,
                project.targetLocaleIds.stream().map(id -> new LocaleDetailsPTO(id, describe(id), true)).collect(Collectors.toList())));
    }

    private static String describe(String localeId) {
        return Locale.forLanguageTag(localeId).getDisplayName(Locale.ENGLISH);
    }

    @Override
    public FileLocaleStatusResponse getFileLocaleStatus(String projectId, String fileUri, String localeId) {
        return inProject(projectId, project -> {
            Platform.PlatformFile file = ingestedFile(project, fileUri, localeId);
            int total = file.strings.size();
            Platform.Translation translation = file.translations.get(localeId);
            boolean authorized = platform.liveJobs(projectId, fileUri, localeId).anyMatch(job -> job.authorized);
            return new FileLocaleStatusResponse(fileUri, localeId, total, translation == null && authorized ? total : 0,
                    translation != null ? total : 0, 0, translation != null ? translation.publishDate : file.lastUploaded);
        });
    }

    @Override
    public FileItemPTO getFile(String projectId, String fileUri) {
        return inProject(projectId, project -> item(ingestedFile(project, fileUri, null)));
    }

    @Override
    public FileStringsResponse getFileStrings(String projectUid, String fileUri) {
        return inProject(projectUid, project -> {
            List<FileStringPTO> strings = new ArrayList<>();
            ingestedFile(project, fileUri, null).strings.forEach((hashcode, text) -> strings.add(new FileStringPTO(hashcode, text)));
            return new FileStringsResponse(strings);
        });
    }

    /** The file, unless it is still being ingested; with a locale, that locale must be a target locale of the project. */
    private Platform.PlatformFile ingestedFile(Platform.Seed.Project project, String fileUri, String localeId) {
        Platform.PlatformFile file = platform.file(project.uid, fileUri);
        if (localeId != null && !project.targetLocaleIds.contains(localeId)) {
            throw new NotFoundErrorException("Locale " + localeId + " not found in project " + project.uid);
        }
        if (file.batchUid != null) {
            throw new ValidationErrorException(ERROR_FILE_LOCKED, "File " + fileUri + " is being ingested");
        }
        return file;
    }

    /** PSEUDO: a pseudo translation of the current content; PUBLISHED: the translation, or the source while there is none. */
    @Override
    public InputStream downloadTranslatedFile(String projectId, String fileUri, String localeId, RetrievalType retrievalType) {
        return inProject(projectId, project -> {
            Platform.PlatformFile file = platform.file(projectId, fileUri);
            if (!project.targetLocaleIds.contains(localeId)) {
                throw new NotFoundErrorException("Locale " + localeId + " not found in project " + projectId);
            }
            Platform.Translation translation = file.translations.get(localeId);
            return new ByteArrayInputStream(retrievalType == RetrievalType.PSEUDO ? PseudoTranslator.translate(file.content, localeId)
                    : translation != null ? translation.content : file.content);
        });
    }

    @Override
    public void deleteFile(String projectId, String fileUri) {
        inProject(projectId, project -> platform.files(projectId).remove(platform.file(projectId, fileUri).uri));
    }

    @Override
    public ListResponse<FileItemPTO> getFilesList(String projectId) {
        return inProject(projectId, project -> Platform.page(platform.files(projectId).values().stream()
                .map(ProjectApisImpl::item).collect(Collectors.toList()), 0, 0));
    }

    private static FileItemPTO item(Platform.PlatformFile file) {
        return new FileItemPTO(file.uri, file.fileType, file.created, file.lastUploaded);
    }

    /** Translations published strictly after the given instant, oldest first. */
    @Override
    public ListResponse<RecentlyPublishedFileItemPTO> getRecentlyPublishedFiles(String projectId, GetRecentlyPublishedFilesPTO query) {
        return inProject(projectId, project -> {
            Date after = query.getPublishedAfter() == null ? new Date(0) : Date.from(Instant.parse(query.getPublishedAfter()));
            List<RecentlyPublishedFileItemPTO> all = new ArrayList<>();
            platform.files(projectId).values().forEach(file -> file.translations.forEach((locale, translation) -> {
                if (translation.publishDate.after(after)) {
                    all.add(new RecentlyPublishedFileItemPTO(file.uri, locale, translation.publishDate));
                }
            }));
            all.sort(Comparator.comparing(RecentlyPublishedFileItemPTO::getPublishDate));
            return Platform.page(all, query.getOffset(), query.getLimit());
        });
    }
}
