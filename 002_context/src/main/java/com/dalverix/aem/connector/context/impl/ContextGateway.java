/*
 * Keeps one context connection per Dalverix project id between this AEM author instance and the
 * CMS gateway, and keeps those connections renewed. Activation reads the enabled flag, checks
 * author mode and then registers a configuration listener and two Sling scheduler jobs, one
 * reconnecting and one sending heartbeats, both starting five minutes later. Connections are
 * opened on demand through initializeContext or initializeContextForConfig, which run
 * initializeConnection per credential with CompletableFuture.supplyAsync and combine the results
 * with allMatch. The shared connections map is filled by computeIfAbsent, emptied by the
 * configuration listener and by deactivation, and only read by the heartbeat path, which never
 * creates entries.
 */
package com.dalverix.aem.connector.context.impl;

import ch.qos.logback.core.util.ContextUtil;

import com.day.cq.wcm.api.WCMMode;
import com.dalverix.aem.connector.context.ContextConnection;
import com.dalverix.aem.connector.context.ContextConnectionManager;
import com.dalverix.aem.connector.context.impl.connection.GatewayConnectionFactory;
import com.dalverix.aem.connector.core.ConfigurationManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Implementation of Dalverix Context Connection Manager
 *
 * Reconnects are triggered by the following conditions:
 * - Each {@code reconnect.period} seconds all connections are being reconnected
 */
@Service
@Component(label = ContextGateway.COMPONENT_TITLE,
        immediate = true, metatype = true, description = "Establishes and controls connections to Dalverix to support context.")
public class ContextGateway implements ContextConnectionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextGateway.class);

    /**
     * A PID of the OSGi configuration that defines {@code wcmfilter.mode} property.
     */
    static final String WCM_REQUEST_FILTER_PID = "com.day.cq.wcm.core.WCMRequestFilter";

    /**
     * Record name in the {@link #WCM_REQUEST_FILTER_PID} package OSGi configuration, value is a String.
     */
    static final String WCM_MODE_PROPERTY = "wcmfilter.mode";

    /**
     * This value is used in logs and as the component label - so consider before changing it.
     */
    static final String COMPONENT_TITLE = "Dalverix - Context Connection Manager (Touch)";

    /**
     * Both job names are the keys that deactivate passes to scheduler.unschedule, so a job
     * scheduled under another name would keep running after deactivation.
     */
    public static final String RECONNECT_SCHEDULER_JOB_NAME = "reconnect.context.connections";

    public static final String HEARTBEAT_SCHEDULER_JOB_NAME = "heartbeat.context.connections";

    private static final boolean ENABLED_DEFAULT_VALUE = true;

    @Property(label = "Enabled", description = "Enables / Disables the feature", boolValue = ENABLED_DEFAULT_VALUE)
    private static final String ENABLED_PROP = "enabled";

    /**
     * 30 * 60 = 1800 seconds, used as the reconnect job period unless the reconnect.period
     * property supplies another integer.
     */
    public static final int RECONNECT_PERIOD_IN_SECONDS_DEFAULT_VALUE = 30 * 60; // 30 minutes
    @Property(label = "Reconnect period", description = "Reconnect period in seconds", intValue = RECONNECT_PERIOD_IN_SECONDS_DEFAULT_VALUE)
    private static final String RECONNECT_PERIOD_PROP = "reconnect.period";

    /**
     * Reconnection will occur after this number of minutes passed from the moment of OSGi component activation.
     */
    public static final int RECONNECT_AFTER_MINUTES = 5;

    /**
     * Expiration period in seconds
     */
    public static final int CONTEXT_CONNECTION_TIMESTAMP_EXPIRATION_PERIOD_SECONDS = 60;

    /**
     * Time interval in seconds between sequental notification that user is alive(working) in the context. Note that it must be much less that {@link #CONTEXT_CONNECTION_TIMESTAMP_EXPIRATION_PERIOD_SECONDS} }
     */
    public static final int CONTEXT_CONNECTION_TIMESTAMP_KEEP_ALIVE_PERIOD_SECONDS = 20;

    @Reference
    private GatewayConnectionFactory connectionFactory;

    @Reference
    private ConfigurationManager configurationManager;

    @Reference
    private Scheduler scheduler;

    @Reference
    private ConfigurationAdmin configAdmin;

    /**
     * Set only in activate and setEnabled; the initialize methods return a completed false future
     * while it is false, and a non-author instance always leaves it false.
     */
    private boolean enabled;

    /**
     * Stores connections. Maps Dalverix project id to the corresponding {@link ContextConnection}
     */
    private final ConcurrentMap<String, ContextConnection> connections = new ConcurrentHashMap<>();

    /**
     * A single final instance is needed because deactivate removes the listener by the same
     * reference that activate added.
     */
    private final Runnable configurationListener = new ReconnectOnConfigChangeListener();

    private final Runnable reconnectAllJob = new ReconnectAllJob();
    private final Runnable heartbeatAllJobs = new HeartbeatAllJob();

    @Activate
    protected void activate(final Map<String, Object> properties) {
        // PropertiesUtil falls back to the default true when the property is absent or cannot be
        // read as a boolean.
        enabled = PropertiesUtil.toBoolean(properties.get(ENABLED_PROP), ENABLED_DEFAULT_VALUE);
        final int reconnectPeriod = PropertiesUtil.toInteger(
                properties.get(RECONNECT_PERIOD_PROP), RECONNECT_PERIOD_IN_SECONDS_DEFAULT_VALUE);
        // The author check runs before anything is registered, so on a publish instance no
        // listener, job or connection exists and every initialize call returns false.
        boolean isAuthorMode = detectAuthorMode();
        if (!isAuthorMode) {
            LOGGER.error("AEM runs in non-author mode. Context supports Author mode only.");
            enabled = false;
            return;
        }
        if (enabled) {
            configurationManager.addListener(configurationListener);
            LOGGER.debug("Registered listener on configuration changes");

            // activate or update the scheduler job
            LOGGER.info("Context is enabled and will be initialized on demand");

            // Example: activated at 10:00, both jobs first fire at 10:05.
            final Date afterDate = DateUtils.addMinutes(new Date(), RECONNECT_AFTER_MINUTES);

            LOGGER.debug("Setup scheduler for periodic context reconnection");
            // With times -1 the Sling scheduler repeats without end; the period is in seconds, so
            // with defaults the reconnect runs at 10:05, then every 1800 seconds.
            final ScheduleOptions scheduleOptions = scheduler.AT(afterDate, -1, reconnectPeriod);
            scheduleOptions.name(RECONNECT_SCHEDULER_JOB_NAME);
            scheduler.schedule(reconnectAllJob, scheduleOptions);

            LOGGER.debug("Setup scheduler for periodic context heartbeat");
            // The heartbeat repeats every 20 seconds, so three heartbeats fall within each
            // 60-second expiration period and one missed beat does not let the lock lapse.
            final ScheduleOptions heartbeatOptions = scheduler.AT(afterDate, -1, CONTEXT_CONNECTION_TIMESTAMP_KEEP_ALIVE_PERIOD_SECONDS);
            heartbeatOptions.name(HEARTBEAT_SCHEDULER_JOB_NAME);
            scheduler.schedule(heartbeatAllJobs, heartbeatOptions);
        } else {
            LOGGER.info("Context is disabled for this instance");
        }
    }

    /**
     * Jobs are unscheduled and the listener removed before releaseConnections, so that no
     * scheduled run or configuration change opens new connections after the map is cleared.
     */
    @Deactivate
    protected void deactivate() {
        // stop scheduler
        // release the resources - connections, etc (as expected)
        scheduler.unschedule(HEARTBEAT_SCHEDULER_JOB_NAME);
        LOGGER.debug("Heartbeat schedule job is removed");

        scheduler.unschedule(RECONNECT_SCHEDULER_JOB_NAME);
        LOGGER.debug("Reconnection schedule job is removed");

        configurationManager.removeListener(configurationListener);
        LOGGER.debug("Unregistered Site Config listener.");

        releaseConnections();
    }

    @Override
    public Future<Boolean> initializeContext() {
        // The disabled branch leaves the connections map untouched.
        if(enabled) {
            return startConnectionsAsync();
        } else {
            LOGGER.info("Context is disabled for this instance. Use '{}' in the Felix OSGi console to turn it on", COMPONENT_TITLE);
            return CompletableFuture.completedFuture(false);
        }
    }

    @Override
    public Future<Boolean> initializeContextForConfig(DalverixCloudConfig config) {
        // A null config yields false before the enabled flag is checked.
        if(config == null) {
            LOGGER.info("Config is absent. Context cannot be initialized");
            return CompletableFuture.completedFuture(false);
        }
        if(enabled) {
            return startConnectionsAsync(config);
        } else {
            LOGGER.info("Context is disabled for this instance. Use '{}' in the Felix OSGi console to turn it on", COMPONENT_TITLE);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Only flips the flag; unlike activate it registers no listener and schedules no jobs.
     */
    void setEnabled() {
        this.enabled = true;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Opens connections one project at a time and stops at the first failure, so projects after a
     * failing one in project-id order are not attempted.
     */
    private boolean initializeConnections() {
        LOGGER.trace("Opening context connection for all projects");

        Set<DalverixCredentials> configsUniqueByProjectId = getConfigurationsUniqueByProjectId();

        for (DalverixCredentials config : configsUniqueByProjectId) {
           if (!initializeConnection(config)) {
               return false;
           }
        }
        return true;
    }

    /**
     * computeIfAbsent creates a connection only when none is mapped for the project id, but
     * connect() runs on every call, so the reconnect job reconnects the existing connection
     * objects. On CmsGatewayClientException the entry is removed before disconnecting so the next
     * call builds a fresh connection; the method returns false rather than throwing.
     */
    private boolean initializeConnection(DalverixCredentials config) {
        ContextConnection connection = connections.computeIfAbsent(config.getProjectId(), projectId -> {
            // Every connection gets a 60-second expiration, a 20-second keep-alive, this host's
            // name as owner and the project id as project uid; note that the constructor takes the
            // owner name before the project uid.
            ContextLockSettings captureConnectionConfig = new ContextLockConnectionConfig(CONTEXT_CONNECTION_TIMESTAMP_EXPIRATION_PERIOD_SECONDS,
                    CONTEXT_CONNECTION_TIMESTAMP_KEEP_ALIVE_PERIOD_SECONDS, getHostName(), projectId);
            return connectionFactory.createConnection(new ConfigConnectionSettings(config), captureConnectionConfig);
        });

        try {
            LOGGER.trace("Opening context connection for projectId\"{}\"", config.getProjectId());
            connection.connect();
            return true;
        } catch (CmsGatewayClientException e) {
            LOGGER.error("Failed to open connection:", e);
            connections.remove(config.getProjectId());
            ContextGateway.silentDisconnect(connection);
            return false;
        }
    }

    /**
     * Returns false without creating anything when no connection is mapped, so heartbeats before
     * any initialization all report false.
     */
    private boolean heartbeatConnection(DalverixCredentials config) {
        ContextConnection connection = connections.get(config.getProjectId());
        if (connection == null) {
            return false;
        }

        connection.heartbeat();
        return true;
    }

    /**
     * Only IOException is caught and logged; unchecked exceptions from disconnect reach the
     * caller.
     */
    private static void silentDisconnect(ContextConnection connection) {
        try {
            connection.disconnect();
        } catch (IOException e) {
            LOGGER.error("Failed to disconnect connection:", e);
        }
    }

    /**
     * The TreeSet comparator treats configurations with equal project ids as duplicates and keeps
     * the first one in the collection's iteration order, e.g. A(p1), B(p2), C(p1) gives {A, B}.
     * Iteration follows project-id order, and compareTo throws NullPointerException on a null
     * project id.
     */
    private Set<DalverixCredentials> getConfigurationsUniqueByProjectId() {
        Collection<DalverixCredentials> configurations = configurationManager.getConfigurations();
        Set<DalverixCredentials> configsUniqueByProjectId = new TreeSet<>(new Comparator<DalverixCredentials>() {
                    @Override
                    public int compare(DalverixCredentials config1, DalverixCredentials config2) {
                        return config1.getProjectId().compareTo(config2.getProjectId());
                    }
                });
        configsUniqueByProjectId.addAll(configurations);
        return configsUniqueByProjectId;
    }

    /**
     * Starts one async task per unique project; allOf waits for all of them and allMatch gives
     * true only if each connected. With no configurations allOf completes at once and allMatch on
     * an empty stream yields true. If any task throws an unchecked exception, allOf completes
     * exceptionally and the returned future fails instead of yielding false.
     */
    private Future<Boolean> startConnectionsAsync() {

        Collection<DalverixCredentials> credentials = getConfigurationsUniqueByProjectId();
        List<CompletableFuture<Boolean>> resultList = credentials.stream().map((credential)->CompletableFuture.supplyAsync(()->initializeConnection(credential))).collect(Collectors.toList());
        return CompletableFuture.allOf(resultList.toArray(new CompletableFuture[0])).thenApply((Void)->resultList.stream().allMatch(this::getResultSafely));
    }

    /**
     * Same combination as startConnectionsAsync, but each task only heartbeats an existing
     * connection, so any project not yet connected makes the result false.
     */
    private Future<Boolean> heartbeatConnectionsAsync() {
        Collection<DalverixCredentials> credentials = getConfigurationsUniqueByProjectId();
        List<CompletableFuture<Boolean>> resultList = credentials.stream().map((credential) -> CompletableFuture.supplyAsync(() -> heartbeatConnection(credential))).collect(Collectors.toList());
        return CompletableFuture.allOf(resultList.toArray(new CompletableFuture[0])).thenApply((Void) -> resultList.stream().allMatch(this::getResultSafely));
    }

    /**
     * Called only after allOf has completed normally, so get() does not block here; an interrupted
     * or failed future counts as false.
     */
    private boolean getResultSafely(CompletableFuture<Boolean> future) {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("Couldn't open context connection", e);
            return false;
        }
    }

    /**
     * Connects the given config and each of its locale project credentials in parallel; unlike
     * startConnectionsAsync there is no de-duplication, so credentials sharing a project id share
     * one map entry while connect() is called once per credential. With no locale credentials the
     * single future is returned directly.
     */
    private Future<Boolean> startConnectionsAsync(DalverixCloudConfig config) {
        CompletableFuture<Boolean> firstResult = CompletableFuture.supplyAsync(() -> initializeConnection(config));
        List<DalverixProjectLocaleCredentials> childCredentials = config.getLocaleProjectConfigs();
        if(childCredentials.isEmpty()) {
            return  firstResult;
        }
        List<CompletableFuture<Boolean>> resultList = childCredentials.stream()
                .map((credential) -> CompletableFuture.supplyAsync(() -> initializeConnection(credential)))
                .collect(Collectors.toList());
        resultList.add(firstResult);

        return CompletableFuture.allOf(resultList.toArray(new CompletableFuture[0])).thenApply((Void) -> resultList.stream().allMatch(this::getResultSafely));
    }

    /**
     * A failed disconnect is logged and the loop continues, and the map is cleared after the loop,
     * so the entry for a failed connection is dropped as well.
     */
    private void releaseConnections() {
        for (ContextConnection connection : connections.values()) {
            LOGGER.info("Closing connection for projectId=\"{}\".", connection.getProjectId());
            try {
                connection.disconnect();
            } catch (IOException e) {
                LOGGER.warn("Failed to close connection for projectId=\"{}\".", connection.getProjectId(), e);
            }
        }
        connections.clear();
    }

    /**
     * Check the AEM mode.
     *
     * @return true if AEM runs in Author mode, false otherwise.
     */
    private boolean detectAuthorMode() {
        // Author mode means the wcmfilter.mode value is a String not equal, ignoring case, to
        // DISABLED: "edit" gives true, "disabled" gives false. A missing configuration, a missing
        // or non-String value, or a read error all give false.
        try {
            final String configFilter = "(service.pid=" + WCM_REQUEST_FILTER_PID + ")";
            final Configuration[] configs = configAdmin.listConfigurations(configFilter);
            // We expect only one configuration of this type
            if (configs != null && configs.length > 0) {
                final Object defaultWcmMode = configs[0].getProperties().get(WCM_MODE_PROPERTY);
                return (defaultWcmMode instanceof String) && !StringUtils.equalsIgnoreCase(WCMMode.DISABLED.name(), (String) defaultWcmMode);
            }
        } catch (IOException | InvalidSyntaxException ex) {
            LOGGER.warn("Unable to read OSGi configuration: \"{}\".", WCM_REQUEST_FILTER_PID, ex);
        }

        return false;
    }

    /**
     * The fallback is "unknown" followed by this component's hash code, the same owner name for
     * every connection of this instance.
     */
    private String getHostName() {
        try {
            return ContextUtil.getLocalHostName();
        } catch (UnknownHostException | SocketException | SecurityException e) {
            // fallback to the hash code of the entity
            return "unknown" + this.hashCode();
        }
    }

    protected void bindConnectionFactory(GatewayConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Clearing only when the same instance is passed keeps a newly bound service from being
     * cleared by the unbind of the one it replaced; the other unbind methods follow the same rule.
     */
    protected void unbindConnectionFactory(GatewayConnectionFactory connectionFactory) {
        if (this.connectionFactory == connectionFactory) {
            this.connectionFactory = null;
        }
    }

    protected void bindConfigurationManager(final ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    protected void unbindConfigurationManager(final ConfigurationManager configurationManager) {
        if (this.configurationManager == configurationManager) {
            this.configurationManager = null;
        }
    }

    protected void bindScheduler(final Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(final Scheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindConfigAdmin(final ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected void unbindConfigAdmin(final ConfigurationAdmin configAdmin) {
        if (this.configAdmin == configAdmin) {
            this.configAdmin = null;
        }
    }

    // region inner classes

    private final class ReconnectOnConfigChangeListener implements Runnable {

        /**
         * A configuration change before any connection exists does nothing, so context stays
         * uninitialized until requested. Otherwise every connection is closed and connections are
         * rebuilt from the current configurations, waiting at most 5 seconds; on timeout the tasks
         * keep running and only the wait ends.
         */
        @Override
        public void run() {
            try {
                if (connections.isEmpty()) {
                    LOGGER.debug("Dalverix connector configurations have been changed, but there's no connections to refresh");
                } else {
                    LOGGER.info("Dalverix connector configurations have been changed. Triggering connections refresh...");

                    // disconnect all
                    releaseConnections();
                    // start anew
                    startConnectionsAsync().get(5, TimeUnit.SECONDS);
                }
            } catch (final InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.error("Couldn't reconnect on config changes", e);
            }
        }
    }

    /**
     * Runs startConnectionsAsync whether or not context was ever requested, so from the first run
     * on, every configured project gets a connection even without a translation start.
     */
    private final class ReconnectAllJob implements Runnable {

        @Override
        public void run() {
            try {
                LOGGER.info("Making connections for all configs");
                startConnectionsAsync().get(5, TimeUnit.SECONDS);
            } catch (final InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.error("Couldn't reconnect all contexts", e);
            }
        }
    }

    /**
     * Waits at most 5 seconds for all heartbeats; a false result is not logged, only exceptions
     * and timeouts are.
     */
    private final class HeartbeatAllJob implements Runnable {
        @Override
        public void run() {
            try {
                LOGGER.info("Making heartbeat for all configs.");
                heartbeatConnectionsAsync().get(5, TimeUnit.SECONDS);
            } catch (final InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.error("Couldn't heartbeat all contexts.", e);
            }
        }
    }

    /**
     * A null config opens connections for all unique projects sequentially; otherwise only the
     * given credential's project is connected.
     */
    private final class StartConnectionsTask implements Callable<Boolean> {

        private final DalverixCredentials config;

        StartConnectionsTask(final DalverixCredentials config) {
            this.config = config;
        }

        @Override
        public Boolean call() {
            return config == null ? initializeConnections() : initializeConnection(config);
        }
    }

    /**
     * Adapts DalverixCredentials to ConnectionSettings by delegating each getter to the wrapped
     * credentials at call time.
     */
    static final class ConfigConnectionSettings implements ConnectionSettings {

        private final DalverixCredentials config;

        ConfigConnectionSettings(final DalverixCredentials config) {
            this.config = config;
        }

        @Override
        public String getProjectId() {
            return config.getProjectId();
        }

        @Override
        public String getUserIdentifier() {
            return config.getUserIdentifier();
        }

        @Override
        public String getTokenSecret() {
            return config.getTokenSecret();
        }
    }

    /**
     * Immutable holder of the lock values passed to the connection factory.
     */
    static final class ContextLockConnectionConfig implements ContextLockSettings {
        private final int expirationPeriodInSeconds;
        private final int keepAlivePeriodInSeconds;
        private final String projectUid;
        private final String ownerName;

        public ContextLockConnectionConfig(final int expirationPeriodInSeconds,
                                           final int keepAlivePeriodInSeconds,
                                           final String ownerName,
                                           final String projectUid) {
            this.expirationPeriodInSeconds = expirationPeriodInSeconds;
            this.keepAlivePeriodInSeconds = keepAlivePeriodInSeconds;
            this.ownerName = ownerName;
            this.projectUid = projectUid;
        }

        @Override
        public int getExpirationPeriodInSeconds() {
            return expirationPeriodInSeconds;
        }

        @Override
        public int getKeepAlivePeriodInSeconds() {
            return keepAlivePeriodInSeconds;
        }

        @Override
        public String getOwnerName() {
            return ownerName;
        }

        @Override
        public String getProjectUid() {
            return projectUid;
        }
    }

    // endregion
}
