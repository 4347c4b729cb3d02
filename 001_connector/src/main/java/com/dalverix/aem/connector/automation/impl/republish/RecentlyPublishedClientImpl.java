/*
 * Lists recently published files by building a Files API client from the configuration and
 * requesting pages of up to PAGE_LIMIT items. Paging starts at offset 0 and advances by the number
 * of items returned until a page is empty or the offset reaches the reported total. Each item
 * becomes a RecentlyPublishedFile, and the client is closed whether listing succeeds or fails.
 * Every failure is wrapped in RecentlyPublishedException with a flag telling the caller whether
 * another configuration of the project may still work. Client creation failures always set that
 * flag; page failures set it only when credentials were rejected.
 */
package com.dalverix.aem.connector.automation.impl.republish;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.ApiInstanceBuilder;
import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.files.v2.FilesApiFactory;
import com.dalverix.api.files.v2.pto.GetRecentlyPublishedFilesPTO;
import com.dalverix.api.files.v2.pto.RecentlyPublishedFileItemPTO;
import com.dalverix.api.v2.client.AbstractApiFactory;
import com.dalverix.api.v2.client.exception.client.AuthenticationErrorException;
import com.dalverix.api.v2.client.exception.client.AuthorizationErrorException;
import com.dalverix.api.v2.response.ListResponse;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S6830")
@Component(service = RecentlyPublishedClient.class, immediate = true)
public class RecentlyPublishedClientImpl implements RecentlyPublishedClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecentlyPublishedClientImpl.class);
    /**
     * Upper bound on items requested per page.
     */
    static final int PAGE_LIMIT = 500;

    @Reference private ApiInstanceBuilder apiInstanceBuilder;

    /**
     * Set in activate from the builder's client factory, or supplied directly by the
     * package-private constructor.
     */
    private AbstractApiFactory<FilesApi> apiFactory;

    @Activate
    protected void activate() {
        apiFactory = new FilesApiFactory(apiInstanceBuilder.getClientFactory());
    }

    public RecentlyPublishedClientImpl() {
    }

    /**
     * Package-private constructor intended for unit tests. Allows the
     * {@link ApiInstanceBuilder} and the JSDK API factory to be replaced with test doubles
     * so that overridden {@code buildFilesApi} hooks in subclasses are picked up.
     */
    RecentlyPublishedClientImpl(final ApiInstanceBuilder apiInstanceBuilder,
                                final AbstractApiFactory<FilesApi> apiFactory) {
        this.apiInstanceBuilder = apiInstanceBuilder;
        this.apiFactory = apiFactory;
    }

    @Override
    public List<RecentlyPublishedFile> list(final DalverixCloudConfig config, final Instant publishedAfter)
            throws RecentlyPublishedException {
        // A null configuration or date yields an empty list without any API call.
        if (config == null || publishedAfter == null) {
            return Collections.emptyList();
        }
        final String projectId = config.getProjectId();
        // ISO_INSTANT renders the instant as UTC ISO-8601 text with a trailing Z.
        final String publishedAfterIso = DateTimeFormatter.ISO_INSTANT.format(publishedAfter);

        final List<RecentlyPublishedFile> all = new ArrayList<>();
        final FilesApi filesApi;
        int offset = 0;
        try {
            filesApi = buildFilesApi(config);
        } catch (final Exception e) {
            throw new RecentlyPublishedException(
                    String.format("Failed to create Files API client for projectId=\"%s\"", projectId), e, true);
        }
        try {
            while (true) {
                final ListResponse<RecentlyPublishedFileItemPTO> page;
                try {
                    page = fetchPage(filesApi, projectId, publishedAfterIso, offset);
                } catch (final Exception e) {
                    // A failure on any page means the project could not be listed completely, so
                    // the whole project is reported as failed rather than returning a partial list.
                    if (offset > 0) {
                        // The warning is logged only when earlier pages succeeded, because only
                        // then are fetched files being discarded.
                        LOGGER.warn("Failed to fetch recently published files page for projectId=\"{}\", publishedAfter=\"{}\", offset={}, limit={}; "
                                        + "discarding the {} file(s) fetched so far.",
                                projectId, publishedAfterIso, offset, PAGE_LIMIT, all.size(), e);
                    }
                    throw new RecentlyPublishedException(
                            String.format("Failed to list recently published files for projectId=\"%s\"", projectId), e,
                            isCredentialsRejected(e));
                }
                final List<RecentlyPublishedFileItemPTO> items = page == null ? null : page.getItems();
                // A null page or an empty item list ends paging and returns what was collected so
                // far.
                if (items == null || items.isEmpty()) {
                    break;
                }
                for (final RecentlyPublishedFileItemPTO item : items) {
                    all.add(toRecentlyPublishedFile(item));
                }
                // With a total count of 1200, pages start at offsets 0, 500 and 1000; after the
                // third page the offset is 1200 and paging stops.
                offset += items.size();
                if (offset >= page.getTotalCount()) {
                    break;
                }
            }
        } finally {
            // Runs on success and on failure, so the client is closed before the list is returned
            // or the exception propagates.
            closeQuietly(filesApi, projectId);
        }
        return all;
    }

    /**
     * Whether Dalverix rejected the configuration's API credentials, rather than some other
     * failure while listing the recently published files.
     */
    private static boolean isCredentialsRejected(final Throwable failure) {
        // Walks the cause chain until it ends or a throwable names itself as its own cause.
        for (Throwable t = failure; t != null; t = (t.getCause() == t) ? null : t.getCause()) {
            if (t instanceof AuthenticationErrorException || t instanceof AuthorizationErrorException) {
                return true;
            }
        }
        return false;
    }

    private static void closeQuietly(final FilesApi filesApi, final String projectId) {
        try {
            filesApi.close();
        } catch (final Exception e) {
            LOGGER.warn("Failed to close Files API client for projectId=\"{}\"", projectId, e);
        }
    }

    /**
     * Protected hook so test subclasses can return a Files API double.
     */
    protected FilesApi buildFilesApi(final DalverixCloudConfig config) {
        return apiInstanceBuilder.buildClient(apiFactory, config);
    }

    private ListResponse<RecentlyPublishedFileItemPTO> fetchPage(final FilesApi filesApi,
                                                                 final String projectId,
                                                                 final String publishedAfterIso,
                                                                 final int offset) {
        final GetRecentlyPublishedFilesPTO pto = new GetRecentlyPublishedFilesPTO();
        pto.setPublishedAfter(publishedAfterIso);
        pto.setOffset(offset);
        pto.setLimit(PAGE_LIMIT);
        return filesApi.getRecentlyPublishedFiles(projectId, pto);
    }

    private static RecentlyPublishedFile toRecentlyPublishedFile(final RecentlyPublishedFileItemPTO item) {
        final Date publishDate = item.getPublishDate();
        // A missing publish date becomes a null published date.
        final Instant publishedDate = publishDate != null ? publishDate.toInstant() : null;
        return new RecentlyPublishedFile(item.getFileUri(), publishedDate);
    }
}
