/*
 * Decides whether a callback request may be processed by comparing an HMAC-SHA1 signature from a
 * request header with one recomputed over the configured callback URL plus the request's query
 * string. The shared secret and the base URL both come from the injected callback configuration,
 * which the bind and unbind methods set and clear. If no secret is configured or the request has
 * no signature, the request is accepted without checking. A signature that is present must decode
 * as Base64 and match exactly.
 */
package com.dalverix.aem.connector.automation.ui.validator.callback;

import com.dalverix.aem.connector.core.impl.config.CallbackUriProviderConfig;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(DalverixCallbackValidator.class)
@Component
public class DalverixCallbackValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixCallbackValidator.class);

    public static final String DALVERIX_SIGNATURE_HEADER_NAME = "X-Dalverix-Signature";
    public static final String FILE_URI_PARAM_NAME = "fileUri";
    public static final String LOCALE_PARAM_NAME = "locale";

    public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    @Reference
    private CallbackUriProviderConfig callbackConfig;

    /**
     * Returns false for a signature that cannot be decoded, a signature that does not match, or a
     * failure to set up the key. Example: with a secret set and a header of "%%%", Base64 decoding
     * fails and false is returned before any HMAC is computed.
     */
    public boolean isSignatureMissedOrValid(HttpServletRequest request) {
        String fileUri = request.getParameter(FILE_URI_PARAM_NAME);
        String locale = request.getParameter(LOCALE_PARAM_NAME);

        String secretKey = callbackConfig.getCallbackSharedSecret();
        if (StringUtils.isBlank(secretKey)) {
            LOGGER.debug("Callback shared secret is not specified. fileUri=\"{}\" locale=\"{}\". Continue processing the callback.", fileUri, locale);
            return true;
        }
        String signature = request.getHeader(DALVERIX_SIGNATURE_HEADER_NAME);
        if (StringUtils.isBlank(signature)) {
            LOGGER.debug("There is no signature in the callback request. fileUri=\"{}\" locale=\"{}\". Continue processing the callback.", fileUri, locale);
            return true;
        }
        byte[] signatureBytes = base64Decode(signature);
        if (signatureBytes == null) {
            LOGGER.debug("Couldn't decode signature for fileUri=\"{}\" locale=\"{}\".", fileUri, locale);
            return false;
        }
        try {
            // The key is the secret's UTF-8 bytes, so the sender must sign with the same string in
            // the same encoding.
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(secretKeySpec);
            // The configured URL is signed rather than the one the request reached, so host or
            // proxy rewrites do not change the check. The query string must still match what the
            // sender signed, byte for byte.
            String fullUrl = getFullURL(request);
            byte[] signedData = mac.doFinal(fullUrl.getBytes(StandardCharsets.UTF_8));
            // Arrays of different lengths compare unequal, so a truncated signature fails.
            boolean result = MessageDigest.isEqual(signatureBytes, signedData);
            if (!result) {
                LOGGER.error("The request URL=\"{}\" signature is invalid.", fullUrl);
            }
            return result;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            LOGGER.error("Couldn't verify signature of callback for fileUri=\"{}\" locale=\"{}\".", fileUri, locale, e);
            return false;
        }
    }

    /**
     * Example: base "/callback" and query "fileUri=a&locale=de" give
     * "/callback?fileUri=a&locale=de"; a blank query adds no "?".
     */
    private String getFullURL(HttpServletRequest request) {
        String callbackURL = callbackConfig.getCallbackUrl();
        StringBuilder fullURL = new StringBuilder(callbackURL);
        String queryString = request.getQueryString();
        if (StringUtils.isBlank(queryString)) {
            return fullURL.toString();
        }
        return fullURL.append('?')
                      .append(queryString)
                      .toString();
    }

    /**
     * Returns null instead of throwing so the caller can reject the request; only the basic Base64
     * alphabet is accepted.
     */
    private static byte[] base64Decode(String data) {
        try {
            return Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return null; // Could not decode data
        }
    }

    protected void bindCallbackConfig(CallbackUriProviderConfig callbackConfig) {
        this.callbackConfig = callbackConfig;
    }

    protected void unbindCallbackConfig(CallbackUriProviderConfig config) {
        if (this.callbackConfig == config) {
            this.callbackConfig = null;
        }
    }
}
