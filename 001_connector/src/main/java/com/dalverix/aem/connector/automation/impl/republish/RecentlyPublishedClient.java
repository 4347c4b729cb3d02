package com.dalverix.aem.connector.automation.impl.republish;

import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.time.Instant;
import java.util.List;

/**
 * Implementations collect every page, and signal through RecentlyPublishedException whether
 * another configuration could succeed.
 */
public interface RecentlyPublishedClient {

    /**
     * Fetches recently published files for the project described by {@code config}, paging
     * the underlying API internally until all results for {@code publishedAfter} have been
     * collected.
     */
    List<RecentlyPublishedFile> list(DalverixCloudConfig config, Instant publishedAfter) throws RecentlyPublishedException;
}
