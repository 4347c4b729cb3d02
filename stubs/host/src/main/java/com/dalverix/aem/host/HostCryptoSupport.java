/** Stand-in for AEM's Granite CryptoSupport: protects a string as "{" + Base64(AES(text)) + "}" with a fixed host key. */
package com.dalverix.aem.host;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HostCryptoSupport {

    /**
     * Every host that uses this stub shares this one key, so protected text unprotects anywhere.
     * AEM's CryptoSupport keys are specific to each instance.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("dalverix-example".getBytes(StandardCharsets.UTF_8), "AES");

    public static CryptoSupport create() {
        return StandIn.of(CryptoSupport.class, new HostCryptoSupport());
    }

    public boolean isProtected(String text) {
        return text != null && text.length() > 2 && text.startsWith("{") && text.endsWith("}");
    }

    public String protect(String text) throws CryptoException {
        return "{" + Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8))) + "}";
    }

    public String unprotect(String text) throws CryptoException {
        if (!isProtected(text)) {
            throw new CryptoException("Not a protected string");
        }
        try {
            return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.substring(1, text.length() - 1))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Not a protected string", e);
        }
    }

    private static byte[] run(int mode, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException("Crypto failed", e);
        }
    }
}
