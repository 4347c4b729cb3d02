/*
 * Holds the callback URL and shared secret that are sent to Dalverix, reading them once when the
 * component activates. An explicit callback.url takes precedence. Otherwise the URL is built from
 * callback.host.url plus the fixed path /services/dalverix/sync-translation. Empty values are
 * turned into null, so both getters return either a non-empty string or null.
 */
package com.dalverix.aem.connector.core.impl.config;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Service(value = CallbackUriProviderConfig.class)
@Component(label = "Dalverix - Callback URL (Touch)", immediate = true, metatype = true, description =
        "A callback URL can be sent to Dalverix on file upload. When a file is complete, Dalverix will notify the" +
                " URL. Dalverix's Touch Connector do handle callback URL for sync translation from Dalverix to AEM.")
public class CallbackUriProviderConfig {
    @Property(label = "Callback URL", description = "If empty, the callback will be not set for the file. Callback" +
            " URL must be a valid URL (e.g. https://domain.com/services/dalverix/sync-translation) which can be" +
            " reached from the Internet. If the URL is malformed then file upload will fail.")
    private static final String CALLBACK_URL = "callback.url";
    private String callbackUrl;

    private static final String CALLBACK_HOST_URL = "callback.host.url";

    @Property(label = "Callback shared secret", passwordValue = "", description = "If empty, the connector doesn't validate the authenticity of the callback request.")
    private static final String CALLBACK_SHARED_SECRET = "callback.shared.secret";
    private String callbackSharedSecret;

    @Activate
    protected void activate(Map<String, Object> properties) {
        // Reads the value with a null default, and defaultIfEmpty turns an empty string into null.
        callbackUrl = StringUtils.defaultIfEmpty(PropertiesUtil.toString(properties.get(CALLBACK_URL), null), null);
        String callbackHostUrl = StringUtils.defaultIfEmpty(PropertiesUtil.toString(properties.get
                (CALLBACK_HOST_URL), null), null);
        callbackSharedSecret = StringUtils.defaultIfEmpty(PropertiesUtil.toString(properties.get
                (CALLBACK_SHARED_SECRET), null), null);

        // A blank value does not count as set here, so a whitespace-only callback.url lets the
        // host setting be used.
        if (StringUtils.isNotBlank(callbackUrl)) { // default property for callback url
            callbackUrl = StringUtils.trim(callbackUrl);
        } else if (StringUtils.isNotBlank(callbackHostUrl)) { // if callback host present and callback url is empty
            callbackHostUrl = StringUtils.trim(callbackHostUrl);
            // Only one trailing slash is removed. A host value "H/" becomes
            // "H/services/dalverix/sync-translation", while "H//" keeps one slash and becomes
            // "H//services/dalverix/sync-translation".
            callbackHostUrl = StringUtils.removeEnd(callbackHostUrl, "/");
            callbackUrl = callbackHostUrl + "/services/dalverix/sync-translation";
        }
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Null when unset or empty. Unlike the URL, the secret is not trimmed.
     */
    public String getCallbackSharedSecret() {
        return callbackSharedSecret;
    }
}
