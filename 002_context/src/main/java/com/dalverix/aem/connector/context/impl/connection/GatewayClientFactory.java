/*
 * OSGi service that reads two endpoint URLs and a heartbeat interval from its configuration and
 * builds gateway clients from them. Each createClient call combines the caller's project id, user
 * identifier and token secret with newly built parts: an authenticator, a websocket command
 * transport and an async HTTP upload client. All three apply the shared network settings, routing
 * through the configured proxy and adding proxy credentials when the proxy requires them. activate
 * must run before createClient, because it sets the URLs and interval that building reads.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.aem.connector.context.impl.ConnectionSettings;
import com.dalverix.aem.connector.core.NetworkSettings;
import com.dalverix.api.client.authentication.Authenticator;
import com.dalverix.api.client.authentication.HttpClientSettings;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientBuilder;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.cms.gateway.client.internal.CommandChannelTransport;
import com.dalverix.cms.gateway.client.internal.CommandChannelWebsocketTransport;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.container.grizzly.client.GrizzlyClientContainer;
import org.glassfish.tyrus.core.Base64Utils;

@Service(GatewayClientFactory.class)
@Component(label = "Dalverix - Context API Connection Configuration (Touch)",
    metatype = true,
    description = "Configure endpoints for Dalverix Context API.")
public class GatewayClientFactory {
  /**
   * Token type passed to the client builder for every client.
   */
  private static final String TOKEN_TYPE = "Bearer";

  private static final String DEFAULT_COMMAND_URL = "wss://cms.dalverix.com/command/websocket";
  @Property(label = "Command",
      description = "Command endpoint URL",
      value = DEFAULT_COMMAND_URL)
  private static final String COMMAND_URL_PROP = "command.url";

  /**
   * Heartbeat values are in milliseconds. activate raises any configured value below the minimum
   * up to the minimum.
   */
  public final static long DEFAULT_COMMAND_HEARTBEAT = 40000;
  public final static long MINIMUM_COMMAND_HEARTBEAT = 15000;
  @Property(label = "Command endpoint heartbeat",
      description = "How often send PING message from AEM to Dalverix. Value in milliseconds, minimum 15000, recommended 40000",
      longValue = DEFAULT_COMMAND_HEARTBEAT)
  private static final String COMMAND_HEARTBEAT_PROP = "command.heartbeat";

  private static final String DEFAULT_UPLOAD_URL = "https://cms.dalverix.com/upload";
  @Property(label = "Upload",
      description = "Upload endpoint URL",
      value = DEFAULT_UPLOAD_URL)
  private static final String UPLOAD_URL_PROP = "upload.url";

  /**
   * Set in activate and null until it runs.
   */
  private String commandChannelEndpointUrl;
  private String uploadChannelEndpointUrl;
  private long heartbeatInterval;

  @Reference
  private NetworkSettings networkSettings;

  @Activate
  protected void activate(final Map<String, Object> properties) {
    commandChannelEndpointUrl = PropertiesUtil.toString(properties.get(COMMAND_URL_PROP), DEFAULT_COMMAND_URL);
    uploadChannelEndpointUrl = PropertiesUtil.toString(properties.get(UPLOAD_URL_PROP), DEFAULT_UPLOAD_URL);
    // Clamps the interval to the minimum, so a configured 10000 becomes 15000 while 60000 stays. A
    // missing value falls back to 40000.
    heartbeatInterval = Math.max(PropertiesUtil.toLong(properties.get(COMMAND_HEARTBEAT_PROP), DEFAULT_COMMAND_HEARTBEAT), MINIMUM_COMMAND_HEARTBEAT);
  }

  public CmsGatewayClient createClient(ConnectionSettings settings, Executor executor) throws CmsGatewayClientException {
    // Swaps in this bundle's class loader as the thread context loader while building. Library
    // code that resolves classes through the context loader then sees this bundle's classes. The
    // finally block restores the previous loader even when building throws.
    ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
    try {
      return CmsGatewayClientBuilder.create()
          .setProjectId(settings.getProjectId())
          .setTokenType(TOKEN_TYPE)
          .setAuthenticator(createAuthenticator(settings))
          .setCommandChannelEndpoint(commandChannelEndpointUrl)
          .setUploadChannelEndpoint(uploadChannelEndpointUrl)
          .setUploadChannelTransport(createUploadChannelHttpClient())
          .setCommandChannelTransport(createCommandChannelTransport())
          .setDefaultHeartbeatInterval(heartbeatInterval)
          .setCommandExecutor(executor)
          .build();
    } finally {
      Thread.currentThread().setContextClassLoader(previousClassLoader);
    }
  }

  private Authenticator createAuthenticator(ConnectionSettings settings) {
    final HttpClientSettings httpClientSettings = new HttpClientSettings();
    // Without an enabled proxy, the HTTP settings keep their defaults.
    if (networkSettings.isProxyEnabled()) {
      final HttpClientSettings.Proxy proxy;
      if (networkSettings.requireProxyAuthentication()) {
        proxy = HttpClientSettings.Proxy.withAuthentication(networkSettings.getProxyHost(), networkSettings.getProxyPort(),
            networkSettings.getProxyUser(), networkSettings.getProxyPassword());
      } else {
        proxy = HttpClientSettings.Proxy.anonymous(networkSettings.getProxyHost(), networkSettings.getProxyPort());
      }
      httpClientSettings.setProxy(proxy);
    }
    return new Authenticator(settings.getUserIdentifier(), settings.getTokenSecret(), httpClientSettings);
  }

  private CommandChannelTransport createCommandChannelTransport() {
    // Creates the websocket client on the Grizzly container, which is named by its class name.
    final ClientManager clientManager = ClientManager
        .createClient(GrizzlyClientContainer.class.getName());
    if (networkSettings.isProxyEnabled()) {
      // The proxy URI is the proxy host and port joined by a colon after an http scheme prefix.
      clientManager.getProperties().put(ClientProperties.PROXY_URI, "http://" + networkSettings.getProxyHost()
          + ":" + networkSettings.getProxyPort());
      if (networkSettings.requireProxyAuthentication()) {
        Map<String, String> headers = new HashMap<>();
        // This websocket client gets no credentials provider, so proxy credentials are sent as a
        // header instead.
        headers.put("Proxy-Authorization", generateAuthorizationHeader());
        clientManager.getProperties().put(ClientProperties.PROXY_HEADERS, headers);
      }
    }

    return new CommandChannelWebsocketTransport(clientManager);
  }

  /**
   * Builds a Basic scheme value from the user and password joined by a colon, encoded as UTF-8 and
   * then Base64 without line breaks. For user u and password p, the bytes of u:p encode to dTpw,
   * giving Basic dTpw.
   */
  private String generateAuthorizationHeader() {
    byte[] bytes = (networkSettings.getProxyUser() + ":" + networkSettings.getProxyPassword()).getBytes(Charset.forName("UTF-8"));
    return "Basic " + Base64Utils.encodeToString(bytes, false);
  }

  private CloseableHttpAsyncClient createUploadChannelHttpClient() {
    HttpAsyncClientBuilder clientBuilder = HttpAsyncClientBuilder.create();
    if (networkSettings.isProxyEnabled()) {
      HttpHost proxyHost = new HttpHost(networkSettings.getProxyHost(), networkSettings.getProxyPort());
      clientBuilder = clientBuilder.setProxy(proxyHost);
      if (networkSettings.requireProxyAuthentication()) {
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The credentials are scoped to the proxy host, so they are offered only to the proxy.
        credentialsProvider.setCredentials(new AuthScope(proxyHost),
            new UsernamePasswordCredentials(networkSettings.getProxyUser(), networkSettings.getProxyPassword()));
        clientBuilder = clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
    } else {
      // JVM proxy system properties apply only when no proxy is configured here. With a configured
      // proxy, this call is skipped.
      clientBuilder = clientBuilder.useSystemProperties();
    }
    return clientBuilder.build();
  }

  protected void bindNetworkSettings(NetworkSettings networkSettings) {
    this.networkSettings = networkSettings;
  }

  /**
   * Clears the reference only when the departing service is the one held, so a late unbind cannot
   * erase a newly bound replacement.
   */
  protected void unbindNetworkSettings(NetworkSettings networkSettings) {
    if (this.networkSettings == networkSettings) {
      this.networkSettings = null;
    }
  }
}
