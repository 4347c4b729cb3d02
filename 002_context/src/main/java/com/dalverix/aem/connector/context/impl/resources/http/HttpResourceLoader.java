/*
 * Loads a page or asset by URI and returns its bytes as a ResourceStream for context preview. A
 * URI starting with "/" is prefixed with the configured server URL. The full URL is then classed
 * as local or external by matching its protocol, host and port against that server URL. External
 * URLs are fetched with a plain GET. Local ones are handed to the injected ResourceRenderer, or,
 * when direct rendering is off, fetched with a GET after a form login on the same HTTP client. All
 * settings are read in activate, so it must run before any other call.
 */
package com.dalverix.aem.connector.context.impl.resources.http;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoader;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingConnectionException;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingCredentialsException;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingException;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoadingLoginException;
import com.dalverix.aem.connector.context.impl.resources.ResourceStream;
import com.dalverix.aem.connector.context.impl.resources.render.ResourceRenderer;
import com.dalverix.aem.connector.core.NetworkSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP communication realization for {@link com.dalverix.aem.connector.context.impl.resources.ResourceLoader}
 */
@Service
@Component(label = HttpResourceLoader.CONFIGURATION_NAME, metatype = true,
        description = "Configure, how translators will preview pages in TMS. Mandatory to have context working.")
public class HttpResourceLoader implements ResourceLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpResourceLoader.class);

    /**
     * Serves as the component label and is quoted in log warnings that point the admin to this
     * configuration.
     */
    static final String CONFIGURATION_NAME = "Dalverix - Context Preview Settings (Touch)";

    /**
     * Used by logIn, both in the error log and in the credentials exception text.
     */
    public static final String MISSING_CREDENTIAL_CONFIGURATION_ERROR_MESSAGE =
            "Missing credential configuration for resource loading";
    public static final String INTERNAL_ERROR_MESSAGE = "Failed to load resource: internal error";
    /**
     * The %s receives the URL that failed to parse or decode.
     */
    public static final String URL_WRONG_FORMAT_ERROR = "Failed to load resource: URL \"%s\" has wrong format";
    public static final String RESOURCE_LOCAL_ERROR =
            "Couldn't determine is resource \"%s\" local or not. Mandatory configuration for server URL is empty.";
    /**
     * When true (the default), local resources go to nativeResourceRenderer, and activate skips
     * the credential checks and password unprotecting.
     */
    @Property(label = "Use direct rendering",
            boolValue = true,
            description = "Direct rendering allows do not use user/host")
    private static final String USE_DIRECT_RENDERING = "direct.rendering";

    /**
     * A trailing slash is stripped in activate. The value is the prefix for relative URIs, the
     * reference for the local check and the base of the login endpoint.
     */
    @Property(label = "Server URL",
            description = "Format: http://<host>:<port> OR https://<host>:<port>. " +
                    "Please, note that localhost and 127.0.0.1 are NOT supported.")
    private static final String SERVER_URL_PROP = "server.url";

    @Property(label = "User", description = "AEM User, used to capture context")
    private static final String USER_NAME_PROP = "user.name";

    /**
     * May hold a CryptoSupport-protected value, which activate unprotects only when direct
     * rendering is off.
     */
    @Property(label = "Password",
            passwordValue = "",
            description = "Password for this user. It's RECOMMENDED TO PROTECT " +
                    "password using Crypto Support tool.")
    private static final String USER_PASSWORD_PROP = "user.password";

    /**
     * Bounds used to clamp the configured value in activate: 500 becomes 2000 and 15000 becomes
     * 10000.
     */
    private static final int CONNECTION_TIMEOUT_MIN = 2000;
    private static final int CONNECTION_TIMEOUT_MAX = 10000;
    @Property(label = "Connection timout",
            intValue = CONNECTION_TIMEOUT_MIN,
            description = "Connection timout for loading context from AEM instance in ms. " +
                    "Min " + CONNECTION_TIMEOUT_MIN + "ms, Max " + CONNECTION_TIMEOUT_MAX + "ms")
    private static final String CONNECTION_TIMEOUT_PROP = "connection.timeout";

    /**
     * Clamping bounds for the socket timeout: 5000 becomes 10000 and 30000 becomes 20000.
     */
    private static final int SOCKET_TIMEOUT_MIN = 10000;
    private static final int SOCKET_TIMEOUT_MAX = 20000;
    @Property(label = "Socket timeout",
            intValue = SOCKET_TIMEOUT_MIN,
            description = "Socket timout for loading context from AEM instance in ms. "
                    + " Min " + SOCKET_TIMEOUT_MIN + "ms, Max " + SOCKET_TIMEOUT_MAX + "ms")
    private static final String SOCKET_TIMEOUT_PROP = "socket.timout";

    /**
     * Returned by getWcmmode when no mode is configured.
     */
    private static final String WCMMODE_DEFAULT = "disabled";
    @Property(label = "Preview WCMMODE",
            description = "This mode is used for requesting a context",
            value = WCMMODE_DEFAULT)
    private static final String WCMMODE_PROP = "request.wcmmode";

    private static final boolean TAKE_FROM_SOURCE_DEFAULT = false;
    @Property(label = "Take preview from source content",
            description = "Enables / Disables taking a context preview from source. " +
                    "For pages and experience fragments context preview is " +
                    "taken from accorded launches by default.",
            boolValue = TAKE_FROM_SOURCE_DEFAULT)
    private static final String TAKE_FROM_SOURCE_PROP = "preview.from.source";

    @Reference
    private CryptoSupport cryptoSupport;

    @Reference
    private NetworkSettings networkSettings;

    @Reference
    private ResourceRenderer nativeResourceRenderer;

    /**
     * Holds the server URL without its trailing slash, or "" when it is unset.
     */
    private String serverUrl;
    private String username;
    /**
     * After activate this holds the plain-text password if it was protected and unprotecting
     * succeeded; otherwise it holds the configured string.
     */
    private String password;
    private boolean useNativeRendering;
    /**
     * Both timeouts are in milliseconds and are already clamped to their min/max range.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private String wcmmode;
    /**
     * The initializer is overwritten in activate.
     */
    private boolean previewFromSource = false;

    /**
     * Activates loader using OSGi properties
     *
     * @param properties Component properties.
     */
    @Activate
    protected void activate(Map<String, Object> properties) throws Exception {
        String rawServerUrl = PropertiesUtil.toString(properties.get(SERVER_URL_PROP), "");
        this.serverUrl = StringUtils.removeEnd(rawServerUrl, "/");
        this.username = PropertiesUtil.toString(properties.get(USER_NAME_PROP), "");
        this.password = PropertiesUtil.toString(properties.get(USER_PASSWORD_PROP), "");

        this.useNativeRendering = PropertiesUtil.toBoolean(properties.get(USE_DIRECT_RENDERING), true);
        this.previewFromSource = PropertiesUtil.toBoolean(properties.get(TAKE_FROM_SOURCE_PROP), TAKE_FROM_SOURCE_DEFAULT);

        // The value defaults to the minimum and is then clamped into [2000, 10000]. For example, a
        // configured 0 becomes 2000.
        this.connectionTimeout = PropertiesUtil.toInteger(properties.get(CONNECTION_TIMEOUT_PROP),
                CONNECTION_TIMEOUT_MIN);
        this.connectionTimeout = Math.max(this.connectionTimeout, CONNECTION_TIMEOUT_MIN);
        this.connectionTimeout = Math.min(this.connectionTimeout, CONNECTION_TIMEOUT_MAX);

        this.socketTimeout = PropertiesUtil.toInteger(properties.get(SOCKET_TIMEOUT_PROP), SOCKET_TIMEOUT_MIN);
        this.socketTimeout = Math.max(this.socketTimeout, SOCKET_TIMEOUT_MIN);
        this.socketTimeout = Math.min(this.socketTimeout, SOCKET_TIMEOUT_MAX);

        // Only logged here. A later loadResource call fails in isLocalResource, because the server
        // URL is blank.
        if (StringUtils.isEmpty(serverUrl)) {
            LOGGER.error("Missing mandatory \"serverUrl\" OSGi option.");
        }
        if (useNativeRendering) {
            LOGGER.info("Direct resource rendering for local resources is turned on");
        } else {
            // Only logged. logIn later throws a credentials exception when a local resource is
            // loaded over HTTP.
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                LOGGER.error("Missing mandatory credentials options.");
            }
            try {
                // If unprotect throws, the password keeps its protected form, and that string is
                // what logIn would send.
                if (cryptoSupport.isProtected(password)) {
                    password = cryptoSupport.unprotect(password);
                } else {
                    LOGGER.warn("Unprotected password is used in '{}' configuration.",
                            CONFIGURATION_NAME);
                }
            } catch (CryptoException e) {
                LOGGER.error("Failed to unprotect password.", e);
            }
        }

        // Defaults to "disabled" when the property is absent.
        this.wcmmode = PropertiesUtil.toString(properties.get(WCMMODE_PROP), WCMMODE_DEFAULT);
    }

    /**
     * Builds the full URL and picks the external, renderer or login route. The total time is
     * logged in milliseconds, and low-level failures are wrapped in resource-loading exceptions.
     */
    @Override
    public ResourceStream loadResource(String uri) throws ResourceLoadingException {

        String url = buildFullUrl(uri);
        try {
            LOGGER.info("Started to load resource for fileUri=\"{}\"", url);
            long startTime = System.nanoTime();
            try {
                // The renderer receives the original uri and the server URL, not the prefixed URL;
                // the HTTP routes use the full URL.
                if (!isLocalResource(url)) {
                    return loadExternalResource(url);
                } else {
                    if (useNativeRendering) {
                        return nativeResourceRenderer.renderResource(uri, serverUrl);
                    } else {
                        return loadLocalResource(url);
                    }
                }
            } finally {
                // Runs on success and on failure, turning the nanosecond difference into
                // milliseconds (e.g. 250000000 ns gives 250 ms).
                long elapsedTime = (System.nanoTime() - startTime) / 1000000;
                LOGGER.info("Loading of resource fileUri=\"{}\" is completed in elapsedTime=\"{}\" ms", url,
                        elapsedTime);
            }
        } catch (HttpHostConnectException e) {
            // This catch must precede the IOException catch, because HttpHostConnectException is a
            // subclass of it. It lets callers tell an unreachable host from other I/O failures.
            throw new ResourceLoadingConnectionException(INTERNAL_ERROR_MESSAGE, e);
        } catch (IOException e) {
            throw new ResourceLoadingException(INTERNAL_ERROR_MESSAGE, e);
        } catch (URISyntaxException e) {
            // Raised when the decoded URL cannot be rebuilt into a URI in decodeFullUrl.
            throw new ResourceLoadingException(String.format(URL_WRONG_FORMAT_ERROR, url), e);
        }
    }

    @Override
    public boolean takePreviewFromSource() {
        // Comes straight from the "preview.from.source" setting, which defaults to false.
        return previewFromSource;
    }

    /**
     * A local internal resource loading
     *
     * @param url - Resource URL
     * @return - Resource Stream
     * @throws URISyntaxException
     * @throws IOException
     * @throws ResourceLoadingException
     */
    private ResourceStream loadLocalResource(String url)
            throws ResourceLoadingException, IOException, URISyntaxException {
        // A fresh client is built per call and closed afterwards. The login and the GET share it,
        // so whatever session state the login response leaves on the client is present for the
        // resource request.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            logIn(httpClient);
            return loadResource(url, httpClient);
        }
    }

    /**
     * An external resource loading (for resources located outside of your CMS)
     * No security checks will be applied for external resource loading.
     *
     * @param url - Resource URL
     * @return - Resource Stream
     * @throws URISyntaxException
     * @throws IOException
     * @throws ResourceLoadingException
     */
    private ResourceStream loadExternalResource(String url)
            throws ResourceLoadingException, IOException, URISyntaxException {
        // The same fetch as the local route, but with no login step.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            return loadResource(url, httpClient);
        }
    }

    /**
     * @param url - Resource URL
     * @return - Is this resource local (located internal your CMS)
     */
    private boolean isLocalResource(String url)
            throws ResourceLoadingException {
        // A blank server URL is treated as an error rather than as "not local", since nothing can
        // be compared.
        if (StringUtils.isBlank(serverUrl)) {
            throw new ResourceLoadingException(String.format(RESOURCE_LOCAL_ERROR, url));
        }
        if (!StringUtils.startsWithIgnoreCase(url, serverUrl)) {
            return false;
        }
        try {
            // The URL is fully decoded before parsing. A URL that cannot be decoded or parsed
            // counts as external, so false is returned.
            URL target = new URL(decodeUrl(url));
            URL server = new URL(serverUrl);
            return StringUtils.equalsIgnoreCase(target.getProtocol(), server.getProtocol())
                    && StringUtils.equalsIgnoreCase(target.getHost(), server.getHost())
                    && getEffectivePort(target) == getEffectivePort(server);
        } catch (MalformedURLException | ResourceLoadingException e) {
            return false;
        }
    }

    private static int getEffectivePort(URL url) {
        // getPort returns -1 when the URL names no port; the protocol default (80 for http, 443
        // for https) is used instead.
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }


    /**
     * Returns WCMMode
     *
     * @return WCMMode
     */
    @Override
    public String getWcmmode() {
        return wcmmode;
    }

    /**
     * Loads resource from some URL using passed HTTP client
     *
     * @param url        URL to load resource from
     * @param httpClient HTTP Client to use.
     * @return Loaded resource stream.
     * @throws IOException              Failed to load resource.
     * @throws URISyntaxException       Wrong URI was passed in resource metadata.
     * @throws ResourceLoadingException Failed to load resource.
     */
    private ResourceStream loadResource(String url, CloseableHttpClient httpClient)
            throws ResourceLoadingException, IOException, URISyntaxException {
        // The string is decoded completely, then re-encoded consistently by the multi-argument URI
        // constructor.
        URI uri = decodeFullUrl(url);
        LOGGER.debug("Loading resource uri=\"{}\"", uri);

        HttpGet request = new HttpGet(uri);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200, for example 204 or 404, becomes an exception carrying the
            // headers and up to 500 characters of the body.
            if (status != HttpServletResponse.SC_OK) {
                throw new ResourceLoadingException(String.format(
                        "Could not load resource url=\"%s\". HTTP code: %d. Response headers %s. Body:\n%s",
                        url, status, getHeaders(response), getContentFirstPart(response, 500)
                ));
            }

            // The body is buffered inside the try block, before the response is closed.
            return createResourceStream(response, url);
        }
    }

    /**
     * The method keeps repeating the unescape method call to ensure input is
     * unescaped completely.
     *
     * @param url - a URL address needed to be unescaped
     * @return A unescaped URL address
     */
    public static String decodeUrl(String url)
            throws ResourceLoadingException {
        // Decoding repeats until the result stops changing. "%2520" gives "%20", then " ", then "
        // " again, so the loop stops. A "+" is pre-escaped to "%2B", so "a+b" decodes back to
        // "a+b" and the loop stops at once.
        try {
            String decodedString = url;
            do {
                url = decodedString;
                // A plus sign is kept as it is, not read as a space.
                decodedString = URLDecoder.decode(StringUtils.replace(url, "+", "%2B"), StandardCharsets.UTF_8.toString());
            } while (!StringUtils.equals(decodedString, url));
            return decodedString;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // IllegalArgumentException arises from a broken escape such as "%zz" or a trailing
            // "%". The message shows the value being decoded when that step failed.
            throw new ResourceLoadingException(String.format(URL_WRONG_FORMAT_ERROR, url), e);
        }
    }

    /**
     * @param url - a URL address
     * @return a parsed full URL
     */
    private URI decodeFullUrl(String url)
            throws ResourceLoadingException, IOException, URISyntaxException {
        url = decodeUrl(url);
        URL urlObj = new URL(url);
        return new URI(urlObj.getProtocol(),
                urlObj.getUserInfo(),
                urlObj.getHost(),
                urlObj.getPort(),
                urlObj.getPath(),
                urlObj.getQuery(),
                urlObj.getRef());
    }

    /**
     * Logs in to current AEM instance as user.
     *
     * @param httpClient HTTP Client to use
     * @throws IOException Request failed with communication exception.
     */
    private void logIn(CloseableHttpClient httpClient) throws ResourceLoadingException, IOException {
        // Only the user name is logged, never the password.
        LOGGER.debug("Logging in to host=\"{}\" as user=\"{}\"", serverUrl, username);

        // Credentials are checked at request time, so a bad configuration surfaces per load, not
        // only at activation.
        if (StringUtils.isEmpty(serverUrl) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            LOGGER.error(MISSING_CREDENTIAL_CONFIGURATION_ERROR_MESSAGE);
            throw new ResourceLoadingCredentialsException(
                    "Failed to log in. " + MISSING_CREDENTIAL_CONFIGURATION_ERROR_MESSAGE);
        }

        // A form POST to the Granite security check endpoint with j_username and j_password. Only
        // a status of 400 or higher fails, so a 200 or a 302 after login is accepted, and its body
        // is not read.
        HttpPost loginRequest = new HttpPost(serverUrl + "/libs/granite/core/content/login/j_security_check");
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("j_username", username));
        parameters.add(new BasicNameValuePair("j_password", password));
        loginRequest.setEntity(new UrlEncodedFormEntity(parameters));
        try (CloseableHttpResponse response = httpClient.execute(loginRequest)) {
            int status = response.getStatusLine().getStatusCode();
            if (status >= HttpServletResponse.SC_BAD_REQUEST) {
                throw new ResourceLoadingLoginException(String.format(
                        "Failed to log in. HTTP code: %d. Response headers %s. Body:\n%s",
                        status, getHeaders(response), getContentFirstPart(response, 500)));
            }
        }
    }

    /**
     * Creates HTTP Client supporting proxy settings.
     *
     * @return Created HTTP client instance.
     */
    private CloseableHttpClient createHttpClient() {
        // The clamped timeouts from activate become the default config for every request on this
        // client.
        RequestConfig requestConfigWithTimeouts = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build();

        HttpClientBuilder httpClientBuilder =
                HttpClientBuilder.create().setDefaultRequestConfig(requestConfigWithTimeouts);

        // When the proxy is enabled, every request from this client is routed through it. Proxy
        // credentials are scoped to the proxy host alone, so they are not offered to the target
        // server.
        if (networkSettings.isProxyEnabled()) {
            HttpHost proxyHost = new HttpHost(networkSettings.getProxyHost(),
                    networkSettings.getProxyPort());
            httpClientBuilder = httpClientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost));

            if (networkSettings.requireProxyAuthentication()) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(networkSettings.getProxyUser(),
                                networkSettings.getProxyPassword()));
                httpClientBuilder =
                        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }

        }

        return httpClientBuilder.build();
    }

    /**
     * Creates resource stream from loaded resource.
     *
     * @param response Loaded resource.
     * @param url      URL to load resource from
     * @return Created resource stream. Response reading should be closed after reading.
     * @throws IOException Failed to read resource.
     */
    private static ResourceStream createResourceStream(HttpResponse response, String url) throws IOException {
        // The content type is null when the entity has no Content-Type header.
        String contentType = getHeaderValueOrNull(response.getEntity().getContentType());
        String encoding = getEncoding(response);
        // Buffer the whole response body in memory.
        InputStream stream = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        // The base URL is the URL as passed in, before any decoding.
        ResourceStream resourceStream = new ResourceStream(stream, encoding, contentType);
        resourceStream.setBaseUrl(url);
        return resourceStream;
    }

    /**
     * Returns header value or {@code null} if header does not exist.
     *
     * @param header Header to extract value from.
     * @return Header value or {@code null} if header does not exist.
     */
    private static String getHeaderValueOrNull(Header header) {
        return header != null ? header.getValue() : null;
    }

    /**
     * Extracts encoding from response.
     *
     * @param response Response to extract encoding from.
     * @return Encoding or default.
     */
    private static String getEncoding(HttpResponse response) {
        // The Content-Encoding header value comes first. Failing that, the charset in Content-Type
        // is used, and otherwise UTF-8. For example, "text/html; charset=ISO-8859-1" with no
        // Content-Encoding header gives "ISO-8859-1".
        String encoding = getHeaderValueOrNull(response.getEntity().getContentEncoding());
        if (StringUtils.isEmpty(encoding)) {
            ContentType contentType = ContentType.get(response.getEntity());
            if (contentType != null && contentType.getCharset() != null) {
                encoding = contentType.getCharset().name();
            } else {
                encoding = Consts.UTF_8.name();
            }
        }
        return encoding;
    }

    /**
     * Returns response content first part.
     *
     * @param response Response to get content from.
     * @param size     First part size.
     * @return First part of response content or the whole content if its size is less than requested.
     * @throws IOException Failed to read response stream.
     */
    private static String getContentFirstPart(HttpResponse response, int size) throws IOException {
        // The whole body is read, then cut. substring tolerates shorter bodies, so a 120-character
        // body with size 500 is returned whole.
        String responseBody = IOUtils.toString(response.getEntity().getContent(), getEncoding(response));
        return StringUtils.substring(responseBody, 0, size);
    }

    /**
     * Returns all headers as string.
     *
     * @param message Message to extract headers from.
     * @return Headers to string.
     */
    private static String getHeaders(HttpMessage message) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        // The output looks like: name="Content-Type": value="text/html", name="Server": value="x".
        // A message with no headers yields "".
        for (Header header : message.getAllHeaders()) {
            if (!first) {
                sb.append(", ");
            } else {
                first = false;
            }

            sb.append(String.format("name=\"%s\": value=\"%s\"", header.getName(), header.getValue()));
        }

        return sb.toString();
    }

    /**
     * Builds full external page URL using OSGi settings if needed.
     *
     * @param uri Full or inner URI to build.
     * @return Full URL.
     */
    private String buildFullUrl(String uri) {
        // The character class covers every character, so any URI starting with "/" (e.g.
        // "/content/site/en.html") is prefixed with the server URL. Absolute URIs are returned
        // unchanged.
        if (uri.matches("/[\\w,\\W]*")) {
            if (serverUrl.startsWith("http://localhost")) {
                LOGGER.warn("Using localhost as a server URL may break page context. See {} OSGi configuration",
                        CONFIGURATION_NAME);
            }
            return serverUrl + uri;
        }
        return uri;
    }

    /**
     * Bind and unbind pairs for the OSGi references.
     */
    protected void bindCryptoSupport(CryptoSupport cryptoSupport) {
        this.cryptoSupport = cryptoSupport;
    }

    protected void unbindCryptoSupport(CryptoSupport cryptoSupport) {
        // The field is cleared only if it still holds the instance being unbound, so a late unbind
        // of an old service does not wipe a newer binding.
        if (this.cryptoSupport == cryptoSupport) {
            this.cryptoSupport = null;
        }
    }

    protected void bindNetworkSettings(NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    protected void unbindNetworkSettings(NetworkSettings networkSettings) {
        if (this.networkSettings == networkSettings) {
            this.networkSettings = null;
        }
    }

    protected void bindNativeResourceRenderer(ResourceRenderer nativeResourceRenderer) {
        this.nativeResourceRenderer = nativeResourceRenderer;
    }

    protected void unbindNativeResourceRenderer(ResourceRenderer nativeResourceRenderer) {
        if (this.nativeResourceRenderer == nativeResourceRenderer) {
            this.nativeResourceRenderer = null;
        }
    }

}
