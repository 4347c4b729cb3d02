/*
 * Runs a cron-scheduled poll that re-triggers translation workflows for files the
 * recently-published listing reports as republished. The settings that activate clamps and stores
 * in fields are read later by each scheduled run. Each run takes a JCR advisory lock, lists
 * recently published files once per distinct project across all cloud configurations, and maps
 * each file through its metadata record to a (source path, source language, target language)
 * group. For each group it picks the sibling with the newest upload time and re-triggers it only
 * if it is COMPLETED and the newest published date is later than the one last recorded. A
 * retention sweep of old metadata follows while the lock is still held, and the lock is released
 * in a finally block.
 */
package com.dalverix.aem.connector.automation.impl.republish;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.config.DalverixCloudConfigService;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi cron that polls Dalverix's recently-published API across all configured
 * projects, resolves metadata for each republished file, and re-triggers the
 * translation workflow for publishes that have not been seen yet.
 */
@SuppressWarnings("java:S6813")
@Component(service = AutoRepublishPollingJob.class, immediate = true)
@Designate(ocd = AutoRepublishPollingJob.Config.class)
public class AutoRepublishPollingJob implements Runnable {

    /**
     * Metatype definition edited in the Felix Console; activate clamps the numeric values into the
     * ranges given by the constants below, whatever is entered here.
     */
    @ObjectClassDefinition(name = "Dalverix - Auto-Republish Polling Job (Touch)",
            description = "Polls Dalverix's recently-published API and re-runs translation workflows for republished files.")
    public @interface Config {
        /**
         * With the default false, activate only removes any existing schedule and returns, so
         * nothing runs on the cron until this is switched on.
         */
        @AttributeDefinition(name = "Enabled",
                description = "Master switch. When false the cron returns immediately.")
        boolean enabled() default false;

        /**
         * A blank value is replaced by randomDailyCron on every activate or modify call, so the
         * chosen time is drawn again each time the configuration is saved or the component
         * restarts.
         */
        @AttributeDefinition(name = "Cron expression",
                description = "Quartz cron expression for the daily poll. Leave blank to use a randomly-generated once-daily schedule (spreads load across installations). Override in Felix Console to fix a specific time.")
        String cronExpression() default "";

        /**
         * Clamped to [LOCK_TTL_MIN, LOCK_TTL_MAX], so 0 becomes 5 and 1000 becomes 240.
         */
        @AttributeDefinition(name = "Lock TTL (minutes)",
                description = "JCR lock auto-expiry. Range [5, 240].")
        int lockTtlMinutes() default 30;

        /**
         * Clamped to [WINDOW_DAYS_MIN, WINDOW_DAYS_MAX], so 10 becomes 7 and 0 becomes 1.
         */
        @AttributeDefinition(name = "Recently-published window (days)",
                description = "publishedAfter = now - N days. Range [1, 7].")
        int recentlyPublishedWindowDays() default 1;

        /**
         * Clamped to [RETENTION_DAYS_MIN, RETENTION_DAYS_MAX], so 10 becomes 30 and 400 becomes
         * 365.
         */
        @AttributeDefinition(name = "Metadata retention (days)",
                description = "Records older than this with terminal status are swept. Range [30, 365].")
        int metadataRetentionDays() default 90;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoRepublishPollingJob.class);

    /**
     * The same name is used to schedule and to unschedule, so a modified configuration replaces
     * the earlier schedule instead of adding a second one.
     */
    static final String JOB_NAME = "dalverix-auto-republish-poll";
    static final int LOCK_TTL_MIN = 5;
    static final int LOCK_TTL_MAX = 240;
    static final int WINDOW_DAYS_MIN = 1;
    static final int WINDOW_DAYS_MAX = 7;
    static final int RETENTION_DAYS_MIN = 30;
    static final int RETENTION_DAYS_MAX = 365;

    @Reference private Scheduler scheduler;
    @Reference private JcrAdvisoryLock lock;
    @Reference private ResourceResolverFactory resourceResolverFactory;
    @Reference private MetadataStore metadataStore;
    @Reference private RecentlyPublishedClient recentlyPublishedClient;
    @Reference private DalverixCloudConfigService cloudConfigService;
    @Reference private RepublishWorkflowStarter workflowStarter;

    /**
     * Clamped configuration written by activate and read by the scheduled runs.
     */
    private boolean enabled;
    private int lockTtlMinutes;
    private int recentlyPublishedWindowDays;
    private int metadataRetentionDays;

    @Activate
    @Modified
    protected void activate(final Config config) {
        enabled = config.enabled();
        lockTtlMinutes = clamp(config.lockTtlMinutes(), LOCK_TTL_MIN, LOCK_TTL_MAX);
        recentlyPublishedWindowDays = clamp(config.recentlyPublishedWindowDays(), WINDOW_DAYS_MIN, WINDOW_DAYS_MAX);
        metadataRetentionDays = clamp(config.metadataRetentionDays(), RETENTION_DAYS_MIN, RETENTION_DAYS_MAX);

        // The old schedule is removed before anything else, so disabling the job or changing the
        // cron never leaves the previous schedule running alongside the new one.
        if (scheduler != null) {
            scheduler.unschedule(JOB_NAME);
        }

        if (!enabled) {
            LOGGER.info("auto-republish polling disabled");
            return;
        }

        String cron = config.cronExpression();
        if (StringUtils.isBlank(cron)) {
            cron = randomDailyCron();
            LOGGER.info("auto-republish: no cron configured; using random daily schedule cron=\"{}\"; set cronExpression in Felix Console to override", cron);
        }
        try {
            // canRunConcurrently(false) keeps the scheduler from overlapping runs within this
            // instance; the JCR lock in doRun covers runs on other instances.
            final ScheduleOptions options = scheduler.EXPR(cron).name(JOB_NAME).canRunConcurrently(false);
            scheduler.schedule(this, options);
            LOGGER.info("auto-republish polling scheduled with cron=\"{}\"", cron);
        } catch (final Exception e) {
            LOGGER.error("auto-republish: failed to schedule with cron=\"{}\"; job left un-scheduled", cron, e);
        }
    }

    @Deactivate
    protected void deactivate() {
        // Removes the schedule on deactivation so the scheduler stops calling this instance.
        if (scheduler != null) {
            scheduler.unschedule(JOB_NAME);
        }
    }

    @Override
    public void run() {
        // Scheduled entry point; it does nothing while disabled, unlike runOnce.
        if (!enabled) {
            return;
        }
        doRun();
    }

    /** Entry point that always runs regardless of {@code enabled}. */
    public void runOnce() {
        doRun();
    }

    private void doRun() {
        final Instant start = Instant.now();
        // The JVM runtime name identifies this process as the lock owner.
        final String owner = ManagementFactory.getRuntimeMXBean().getName();
        LOGGER.info("auto-republish: poll started (owner={})", owner);
        // A service resolver is opened with an empty authentication map and closed by
        // try-with-resources after the lock has been released.
        try (ResourceResolver resolver = resourceResolverFactory.getServiceResourceResolver(Collections.emptyMap())) {
            final Optional<JcrAdvisoryLock.Handle> handle =
                    lock.tryAcquire(resolver, "/content/projects/dalverix-metadata/republish/.lock", lockTtlMinutes, owner);
            // If another holder has the lock, this run ends without polling, sweeping or logging
            // completion.
            if (!handle.isPresent()) {
                LOGGER.info("auto-republish: lock not acquired, another instance is running");
                return;
            }
            // The release sits in finally so a failure in polling or sweeping does not keep other
            // instances locked out.
            try {
                pollProjects(resolver);
                // The sweep runs after polling and only while this run holds the lock.
                sweepRetention(resolver);
            } finally {
                lock.release(resolver, handle.get());
            }
        } catch (final LoginException e) {
            LOGGER.error("auto-republish: failed to obtain service resolver", e);
            return;
        }
        LOGGER.info("auto-republish: poll completed in {}ms",
                Instant.now().toEpochMilli() - start.toEpochMilli());
    }

    /**
     * Queries the recently-published endpoint once per <em>distinct</em> Dalverix project
     * and processes the returned files once. Multiple configurations may target the same
     * project; polling it again would repeat work that was already done.
     *
     * <p>For each project, configurations are tried in turn until one lists the recently
     * published files. Only when every configuration of a project was rejected is the
     * project reported as having no usable configuration.</p>
     */
    private void pollProjects(final ResourceResolver resolver) {
        // polledProjects holds projects that were listed or that failed for a reason other than
        // their configuration; failedProjects holds projects with at least one rejected
        // configuration, in first-seen order for the final report.
        final Set<String> polledProjects = new HashSet<>();
        final Set<String> failedProjects = new LinkedHashSet<>();
        for (final DalverixCloudConfig cfg : findConfigs()) {
            final String projectId = cfg.getProjectId();
            // With configurations A and B for project p1 and C for p2, a successful listing
            // through A marks p1 as polled, so B is skipped and C is polled.
            if (polledProjects.contains(projectId)) {
                LOGGER.info("auto-republish: project {} already polled, skipping configuration at {}",
                        projectId, cfg.getPath());
                continue;
            }
            try {
                final List<RecentlyPublishedFile> files = listRecentlyPublished(cfg);
                // The project is marked before processing, so an exception from processProject,
                // caught below, still stops the remaining configurations of this project from
                // listing it again.
                polledProjects.add(projectId);
                processProject(resolver, cfg, files);
            } catch (final RecentlyPublishedException e) {
                // Example: A for p1 is rejected and B for p1 succeeds; p1 ends up in both sets and
                // no final error is logged for it.
                if (e.isConfigurationProblem()) {
                    failedProjects.add(projectId);
                    LOGGER.warn("auto-republish: configuration at {} was rejected when listing recently published files for project {}; "
                                    + "trying the next configuration of this project, if any",
                            cfg.getPath(), projectId, e);
                    continue;
                }
                // The failure is not caused by the configuration, so the other
                // configurations of this project are not tried in this run.
                polledProjects.add(projectId);
                LOGGER.error("auto-republish: could not list recently published files for project {} with configuration at {}; "
                                + "the failure is not caused by the configuration, so other configurations of this project are not tried in this run",
                        projectId, cfg.getPath(), e);
            } catch (final Exception e) {
                LOGGER.error("auto-republish: failed for project {}", projectId, e);
            }
        }

        // Reports only projects whose every configuration was rejected; a project rescued by a
        // later configuration is in polledProjects and is skipped here.
        for (final String projectId : failedProjects) {
            if (!polledProjects.contains(projectId)) {
                LOGGER.error("auto-republish: no working configuration for project {}; its recently published files were not checked", projectId);
            }
        }
    }

    private List<DalverixCloudConfig> findConfigs() {
        // The list may contain several configurations for one project, which pollProjects reduces
        // to one listing per project.
        final List<DalverixCloudConfig> configs = cloudConfigService.listAll();
        if (configs.isEmpty()) {
            LOGGER.info("auto-republish: no valid Dalverix cloud configuration found under /conf "
                    + "(or the configurations could not be read, see earlier errors); nothing to poll");
        } else {
            LOGGER.info("auto-republish: found {} Dalverix project configuration(s), including source-locale overrides: {}", configs.size(),
                    configs.stream().map(c -> c.getProjectId() + " @ " + c.getPath()).collect(Collectors.joining(", ")));
        }
        return configs;
    }

    private void sweepRetention(final ResourceResolver resolver) {
        try {
            // 90 days gives a threshold 7,776,000 seconds before now.
            final Instant threshold = Instant.now().minusSeconds((long) metadataRetentionDays * 86400L);
            metadataStore.sweepOlderThan(resolver, threshold);
        } catch (final PersistenceException e) {
            LOGGER.warn("auto-republish: retention sweep failed", e);
        }
    }

    private List<RecentlyPublishedFile> listRecentlyPublished(final DalverixCloudConfig cfg)
            throws RecentlyPublishedException {
        LOGGER.info("auto-republish: processing project {} with configuration at {}", cfg.getProjectId(), cfg.getPath());
        // A 1-day window gives publishedAfter 86,400 seconds before now.
        final Instant publishedAfter = Instant.now().minusSeconds((long) recentlyPublishedWindowDays * 86400L);
        final List<RecentlyPublishedFile> files = recentlyPublishedClient.list(cfg, publishedAfter);
        LOGGER.info("auto-republish: project {} recently-published returned {} file(s)", cfg.getProjectId(), files.size());
        return files;
    }

    private void processProject(final ResourceResolver resolver,
                                final DalverixCloudConfig cfg,
                                final List<RecentlyPublishedFile> files) {
        // Group by (sourceContentPath, sourceLanguage, targetLanguage), keeping the latest
        // published date per group. Multiple Dalverix fileUris can map to the same key.
        final Map<TranslationGroupKey, Instant> groupMax = new LinkedHashMap<>();
        for (final RecentlyPublishedFile f : files) {
            // A file without a metadata record cannot be mapped to a group, so it is skipped.
            final Optional<MetadataRecord> hit = metadataStore.findByFileUri(resolver, f.getFileUri());
            if (!hit.isPresent()) {
                LOGGER.debug("auto-republish: no metadata for fileUri={}, skipping", f.getFileUri());
                continue;
            }
            final MetadataRecord record = hit.get();
            // Groups whose source content no longer exists are never formed, so nothing is
            // re-triggered for them.
            if (resolver.getResource(record.getSourceContentPath()) == null) {
                LOGGER.warn("auto-republish: source content no longer exists path={}, skipping",
                        record.getSourceContentPath());
                continue;
            }
            final TranslationGroupKey key = new TranslationGroupKey(record.getSourceContentPath(),
                    record.getSourceLanguage(), record.getTargetLanguage());
            // Keeps the later date per key: files published at 10:00 and 12:00 that map to the
            // same key leave 12:00.
            groupMax.merge(key, f.getPublishedDate(),
                    (existing, incoming) -> existing.isAfter(incoming) ? existing : incoming);
        }

        for (final Map.Entry<TranslationGroupKey, Instant> entry : groupMax.entrySet()) {
            final TranslationGroupKey k = entry.getKey();
            try {
                processGroup(resolver, k.getSourceContentPath(), k.getSourceLanguage(),
                        k.getTargetLanguage(), entry.getValue());
            } catch (final Exception e) {
                LOGGER.error("auto-republish: failed for group sourcePath={} src={} tgt={} in project {}",
                        k.getSourceContentPath(), k.getSourceLanguage(), k.getTargetLanguage(), cfg.getProjectId(), e);
                // Discard pending session writes so a later commit in the same run
                // cannot persist metadata for a group that failed.
                resolver.revert();
            }
        }
    }

    /**
     * Package-private so it can be called directly with a prepared group; it makes the trigger
     * decision for one group and persists the new published date only when the workflow was
     * started.
     */
    void processGroup(final ResourceResolver resolver,
                      final String sourceContentPath,
                      final String sourceLanguage,
                      final String targetLanguage,
                      final Instant maxPublishedDate) {
        final List<MetadataRecord> siblings =
                metadataStore.findSiblings(resolver, sourceContentPath, sourceLanguage, targetLanguage);

        // Anchor the trigger decision on the most recently uploaded sibling, not the
        // sibling keyed by the polled fileUri.
        MetadataRecord latestRecord = null;
        // Siblings without an upload time are ignored; because isAfter is strict, on equal upload
        // times the first sibling found is kept.
        for (final MetadataRecord s : siblings) {
            if (s.getFileUploadedAt() == null) {
                continue;
            }
            if (latestRecord == null || s.getFileUploadedAt().isAfter(latestRecord.getFileUploadedAt())) {
                latestRecord = s;
            }
        }

        // Without any dated sibling there is no record to anchor the decision on, so the group is
        // skipped.
        if (latestRecord == null) {
            LOGGER.warn("auto-republish: no sibling with fileUploadedAt for sourcePath={} src={} tgt={}, skipping",
                    sourceContentPath, sourceLanguage, targetLanguage);
            return;
        }

        // Only a sibling whose translation is COMPLETED is re-triggered.
        if (latestRecord.getTranslationStatus() != AutoRepublishStatus.COMPLETED) {
            LOGGER.debug("auto-republish: latest sibling not COMPLETED for sourcePath={} src={} tgt={}; skipping",
                    sourceContentPath, sourceLanguage, targetLanguage);
            return;
        }
        // With lastSeen 12:00 and max 12:00 the group is skipped; with max 13:00 it goes on. A
        // null lastSeen means no date was recorded yet, so it always goes on.
        if (latestRecord.getLastSeenPublishedAt() != null
                && !latestRecord.getLastSeenPublishedAt().isBefore(maxPublishedDate)) {
            LOGGER.debug("auto-republish: already seen maxPublishedDate for sourcePath={} lastSeen={} max={}; skipping",
                    sourceContentPath, latestRecord.getLastSeenPublishedAt(), maxPublishedDate);
            return;
        }

        // The labeled block lets the not-triggered branch leave without reaching the commit.
        visited:
        {
            // Bump lastSeenPublishedAt right after the guards, before re-triggering the workflow.
            metadataStore.bumpLastSeenPublishedAt(resolver, latestRecord.getPath(), maxPublishedDate);

            // The bump is still uncommitted here, so whether it survives depends on the result of
            // this call.
            final boolean triggered = workflowStarter.reTrigger(resolver, latestRecord, maxPublishedDate);
            if (!triggered) {
                // Discard pending session writes (including the lastSeenPublishedAt bump above)
                // so a later commit on this resolver in this run cannot persist them; the
                // published date stays unrecorded and the next run retries.
                resolver.revert();
                break visited;
            }

            try {
                // Persists the lastSeenPublishedAt bump, so the next run skips this published
                // date.
                resolver.commit();
            } catch (final PersistenceException e) {
                // Roll back so no uncommitted state is left on the resolver.
                LOGGER.warn("auto-republish: failed to commit after reTrigger for {}", latestRecord.getPath(), e);
                // After a failed commit the date stays unrecorded and the next run decides on this
                // group again.
                resolver.revert();
            }
        }
    }

    /**
     * Composite key identifying a single Dalverix translation group. One unique tuple per
     * AEM sibling that tracks the most recent publishedDate seen this poll-run.
     */
    private static final class TranslationGroupKey {
        private final String sourceContentPath;
        private final String sourceLanguage;
        private final String targetLanguage;

        public TranslationGroupKey(String sourceContentPath, String sourceLanguage, String targetLanguage) {
            this.sourceContentPath = sourceContentPath;
            this.sourceLanguage = sourceLanguage;
            this.targetLanguage = targetLanguage;
        }

        public String getSourceContentPath() {
            return sourceContentPath;
        }

        public String getSourceLanguage() {
            return sourceLanguage;
        }

        public String getTargetLanguage() {
            return targetLanguage;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof TranslationGroupKey)) return false;
            final TranslationGroupKey other = (TranslationGroupKey) o;
            final Object this$sourceContentPath = this.getSourceContentPath();
            final Object other$sourceContentPath = other.getSourceContentPath();
            if (this$sourceContentPath == null ? other$sourceContentPath != null : !this$sourceContentPath.equals(other$sourceContentPath)) return false;
            final Object this$sourceLanguage = this.getSourceLanguage();
            final Object other$sourceLanguage = other.getSourceLanguage();
            if (this$sourceLanguage == null ? other$sourceLanguage != null : !this$sourceLanguage.equals(other$sourceLanguage)) return false;
            final Object this$targetLanguage = this.getTargetLanguage();
            final Object other$targetLanguage = other.getTargetLanguage();
            if (this$targetLanguage == null ? other$targetLanguage != null : !this$targetLanguage.equals(other$targetLanguage)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each field folds in as result * 59 plus its hash, with 43 standing in for null,
            // which keeps hashCode consistent with equals.
            final int PRIME = 59;
            int result = 1;
            final Object $sourceContentPath = this.getSourceContentPath();
            result = result * PRIME + ($sourceContentPath == null ? 43 : $sourceContentPath.hashCode());
            final Object $sourceLanguage = this.getSourceLanguage();
            result = result * PRIME + ($sourceLanguage == null ? 43 : $sourceLanguage.hashCode());
            final Object $targetLanguage = this.getTargetLanguage();
            result = result * PRIME + ($targetLanguage == null ? 43 : $targetLanguage.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "AutoRepublishPollingJob.TranslationGroupKey(sourceContentPath=" + this.getSourceContentPath() + ", sourceLanguage=" + this.getSourceLanguage() + ", targetLanguage=" + this.getTargetLanguage() + ")";
        }
    }

    /**
     * clamp(3, 5, 240) = max(5, min(240, 3)) = 5; clamp(300, 5, 240) = 240.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Generates a once-daily Quartz cron expression with a randomised minute and hour,
     * so installations do not all poll at the same time.
     */
    private static String randomDailyCron() {
        // The Quartz fields are seconds, minutes, hours, day of month, month and day of week;
        // minute 17 and hour 3 give "0 17 3 * * ?", firing once daily at 03:17:00, with the minute
        // in 0-59 and the hour in 0-23.
        final Random rand = new Random();
        return String.format("0 %d %d * * ?", rand.nextInt(60), rand.nextInt(24));
    }
}
