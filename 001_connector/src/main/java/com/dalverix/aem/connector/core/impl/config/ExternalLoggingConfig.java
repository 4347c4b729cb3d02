/*
 * Sends the connector's log output to an external log sink. On activation it builds an
 * ExternalAppender with a fixed name, channel, buffer and queue settings. It also sets the local
 * host name, plus proxy details from NetworkSettings when the proxy is enabled. The appender is
 * registered as an OSGi Logback Appender service bound to four logger prefixes, and deactivate
 * unregisters it.
 */
package com.dalverix.aem.connector.core.impl.config;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.util.ContextUtil;

import com.dalverix.aem.connector.core.NetworkSettings;
import com.dalverix.connectors.appenders.logback.ExternalAppender;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class ExternalLoggingConfig {

    /**
     * These three limits are passed unchanged to the appender's buffer and queue setters in
     * activate.
     */
    private static final int APPENDER_BUFFER_MAX_SIZE = 50;
    private static final int APPENDER_BUFFER_TIME_THRESHOLD = 1000;
    private static final int APPENDER_QUEUE_SIZE = 1000;
    private static final String APPENDER_NAME = "ExternalLoggingAppender";
    private static final String APPENDER_CHANNEL = "aem-touch";
    /**
     * Renders the thread, the logger name shortened by Logback to about 15 characters, the line
     * number and the message.
     */
    private static final String APPENDER_LAYOUT_PATTERN = "[%thread] %logger{15}#%line %msg";

    /**
     * Computed once in the constructor, so the host name is looked up once per component instance
     * rather than on every activation.
     */
    private final String APPENDER_HOST;
    private Logger LOGGER;

    private ServiceRegistration serviceRegistration;

    @Reference
    NetworkSettings networkSettings;

    public ExternalLoggingConfig() {
        APPENDER_HOST = getHostName();
        LOGGER = LoggerFactory.getLogger(getClass());
    }

    @Activate
    private void activate(BundleContext bundleContext) {
        ExternalAppender appender = new ExternalAppender();
        appender.setName(APPENDER_NAME);
        appender.setChannel(APPENDER_CHANNEL);

        appender.setHost(APPENDER_HOST);

        appender.setBufferMaxSize(APPENDER_BUFFER_MAX_SIZE);
        appender.setBufferTimeThreshold(APPENDER_BUFFER_TIME_THRESHOLD);
        appender.setQueueSize(APPENDER_QUEUE_SIZE);

        // NetworkSettings must already be bound here. When the proxy is disabled, no proxy setter
        // is called and the appender keeps its own defaults.
        if (networkSettings.isProxyEnabled()) {
            appender.setProxyHost(networkSettings.getProxyHost());
            appender.setProxyPort(networkSettings.getProxyPort());
            appender.setProxyUser(networkSettings.getProxyUser());
            appender.setProxyPassword(networkSettings.getProxyPassword());
        }

        PatternLayout layout = new PatternLayout();
        layout.setPattern(APPENDER_LAYOUT_PATTERN);
        appender.setLayout(layout);

        Dictionary<String, Object> props = new Hashtable<>();
        // Sling Commons Log attaches an Appender service to the logger names in its "loggers"
        // property. Here that covers the connector's own packages and Adobe's translation and
        // workflow packages.
        String[] loggers = {"com.dalverix", "com.adobe.cq.wcm.translation", "com.adobe.granite.translation", "com.adobe.granite.workflow"};
        props.put("loggers", loggers);

        // The registration is kept so that deactivate can remove the appender again.
        this.serviceRegistration = bundleContext.registerService(Appender.class.getName(), appender, props);
        LOGGER.info("Registering Custom logging appender - name=\"{}\", channel=\"{}\", host=\"{}\", pattern=\"{}\"",
                APPENDER_NAME, APPENDER_CHANNEL, APPENDER_HOST, APPENDER_LAYOUT_PATTERN);
    }

    @Deactivate
    private void deactivate() {
        // The registration is null if activate never registered an appender, and then there is
        // nothing to unregister.
        if (this.serviceRegistration != null) {
            this.serviceRegistration.unregister();
            LOGGER.info("Deregistering Custom logging appender");
        }
    }

    private String getHostName() {
        try {
            return ContextUtil.getLocalHostName();
        } catch (UnknownHostException | SocketException | SecurityException parentException) {
            // If the lookup fails, the fallback is "unknown" followed by this instance's identity
            // hash code, for example "unknown12345". This keeps instances on hosts without a
            // resolvable name apart.
            return "unknown" + this.hashCode();
        }
    }

    /**
     * The NetworkSettings reference follows the same pattern as the other bind methods: bind
     * replaces it, and unbind clears it only if the same instance is still held.
     */
    protected void bindNetworkSettings(NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    protected void unbindNetworkSettings(NetworkSettings networkSettings) {
        if (this.networkSettings == networkSettings) {
            this.networkSettings = null;
        }
    }
}
