/*
 * Builds a cloud config from the properties of a config page's content node. The top-level
 * projectId, userIdentifier and tokenSecret serve as defaults. A multiLocaleConfig JSON array is
 * parsed into a map keyed by locale, and that map ignores case and treats "_" and "-" as equal.
 * getForLocale and getForProject return a wrapper that swaps in one entry's credentials while
 * still using the parent's path, language mapping and direction checks. Token secrets stay
 * protected in memory and are unprotected through CryptoSupport each time they are read.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixCredentials;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.DalverixProjectLocaleCredentials;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JcrDalverixCloudConfig extends BaseDalverixCloudConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(JcrDalverixCloudConfig.class);

    private final Gson GSON = new GsonBuilder().create();
    private final CryptoSupport cryptoSupport;
    private final String path;
    private final String projectId;
    private final String userIdentifier;
    /**
     * Kept in protected form. getTokenSecret unprotects it on each call.
     */
    private final String tokenSecret;
    /**
     * Because of the comparator, a lookup with "en_US" and one with "en-us" hit the same entry,
     * and iteration follows the comparator's sorted order.
     */
    private final Map<String, DalverixCredentials> dalverixCredentials = new TreeMap<>(new AEMLocaleComparator());


    JcrDalverixCloudConfig(Resource configResource,
                            CryptoSupport cryptoSupport,
                            ProjectApiClientFactory projectApiClientFactory) {
        super(projectApiClientFactory, configResource.getResourceResolver());
        this.cryptoSupport = cryptoSupport;
        // The factory passes the jcr:content resource, so its parent is the config page, and that
        // page's path is what getPath reports.
        path = configResource.getParent().getPath();
        ValueMap properties = configResource.getValueMap();
        projectId = properties.get("projectId", String.class);
        userIdentifier = properties.get("userIdentifier", String.class);
        tokenSecret = properties.get("tokenSecret", String.class);
        // If the property is missing or blank, the map stays empty and every locale falls back to
        // the top-level credentials.
        String dalverixCredentialStr = properties.get("multiLocaleConfig", String.class);

        initDalverixCredentials(dalverixCredentialStr);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public String getUserIdentifier() {
        return userIdentifier;
    }

    @Override
    public String getTokenSecret() {
        try {
            // Throws IllegalStateException when the stored value cannot be unprotected.
            return cryptoSupport.unprotect(tokenSecret);
        } catch (CryptoException e) {
            throw new IllegalStateException("Failed to decrypt a token secret", e);
        }
    }

    @Override
    public boolean isValid() {
        // Tests the stored protected string. It does not check that the value can be decrypted.
        return StringUtils.isNotEmpty(projectId)
                && StringUtils.isNotEmpty(userIdentifier)
                && StringUtils.isNotEmpty(tokenSecret);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Example: if the map holds "de_DE", getForLocale("de-de") returns a wrapper with the de_DE
     * credentials. A blank or unknown locale returns this config unchanged.
     */
    @Override
    public DalverixCloudConfig getForLocale(String locale) {
        if (StringUtils.isBlank(locale)) {
            return this;
        }

        DalverixCredentials credentials = dalverixCredentials.get(locale);
        if (credentials == null) {
            return this;
        }
        return new JcrDalverixCloudConfigWrapper(this, credentials);
    }

    @Override
    public DalverixCloudConfig getForProject(String projectUid) {
        // Returns the first entry, in sorted locale order, whose projectId matches ignoring case.
        // If nothing matches, it returns this config.
        Optional<DalverixCredentials> credentials = dalverixCredentials
                .values()
                .stream()
                .filter(creds -> StringUtils.equalsIgnoreCase(creds.getProjectId(), projectUid))
                .findFirst();

        if (!credentials.isPresent()) {
            return this;
        }

        return new JcrDalverixCloudConfigWrapper(this, credentials.get());
    }

    @Override
    public List<DalverixProjectLocaleCredentials> getLocaleProjectConfigs() {
        // Builds one wrapper per entry in sorted order, labelled with the locale key as it was
        // first stored.
        return dalverixCredentials
                .keySet()
                .stream()
                .map(k -> {
                    DalverixCredentials credentials = dalverixCredentials.get(k);
                    return new JcrDalverixProjectLocaleCredentialsWrapper(cryptoSupport, credentials, k);
                })
                .collect(Collectors.toList());
    }

    /**
     * A parse failure is caught and logged, and the map is left empty, so the config works only
     * with its top-level credentials.
     */
    private void initDalverixCredentials(String dalverixCredentialStr) {
        try {
            if (StringUtils.isNotBlank(dalverixCredentialStr)) {
                Type listType = new TypeToken<ArrayList<DalverixProjectCredentials>>() {
                }.getType();
                List<DalverixProjectCredentials> dalverixCredentialList = GSON.fromJson(dalverixCredentialStr, listType);
                dalverixCredentialList.forEach(dalverixCredential -> {
                    // A later entry whose locale compares equal, such as "en-US" after "en_US",
                    // replaces the earlier credentials but keeps the first key.
                    DalverixCredentials credentials = dalverixCredentials.put(dalverixCredential.getLocale(), dalverixCredential);
                });
            }
        } catch (Exception ex) {
            LOGGER.error("Couldn't initialize list of Dalverix credentials", ex);
        }
    }

    @Override
    public String toString() {
        return "JcrDalverixCloudConfig {path=\"" + path + "\", projectId=\"" + projectId + "\", languageMapping=\"" + languageMapping + "\"}";
    }

    static class AEMLocaleComparator implements Comparator<String> {

        @Override
        public int compare(final String locale1, final String locale2) {
            if ((locale1 == null) || (locale2 == null)) {
                return String.CASE_INSENSITIVE_ORDER.compare(locale1, locale2);
            }

            // Example: "en_US" and "EN-us" become "en-US" and "EN-us", which compare as 0 ignoring
            // case.
            String lang1WithHyphen = locale1.replace("_", "-");
            String lang2WithHyphen = locale2.replace("_", "-");

            return String.CASE_INSENSITIVE_ORDER.compare(lang1WithHyphen, lang2WithHyphen);
        }
    }

    /**
     * Overrides only the credential getters and isValid. Path, language mapping, code mapping and
     * direction checks are delegated to the parent, and further narrowing returns the wrapper
     * itself.
     */
    static class JcrDalverixCloudConfigWrapper implements DalverixCloudConfig {
        private final JcrDalverixCloudConfig config;
        private final DalverixCredentials credentials;

        public JcrDalverixCloudConfigWrapper(JcrDalverixCloudConfig config, DalverixCredentials credentials) {
            this.config = config;
            this.credentials = credentials;
        }

        @Override
        public String getPath() {
            return config.getPath();
        }

        @Override
        public Map<String, String> getLanguageMapping() {
            return config.getLanguageMapping();
        }

        @Override
        public boolean isValid() {
            return StringUtils.isNotEmpty(credentials.getProjectId())
                    && StringUtils.isNotEmpty(credentials.getUserIdentifier())
                    && StringUtils.isNotEmpty(credentials.getTokenSecret());
        }

        @Override
        public boolean isDirectionSupported(String sourceLanguage, String targetLanguage) throws DalverixException {
            // Passes the wrapper itself, not the parent, to the parent's three-argument check.
            return config.isDirectionSupported(this, sourceLanguage, targetLanguage);
        }

        @Override
        public DalverixCloudConfig getForLocale(String locale) {
            return this;
        }

        @Override
        public DalverixCloudConfig getForProject(String projectUid) {
            return this;
        }

        @Override
        public List<DalverixProjectLocaleCredentials> getLocaleProjectConfigs() {
            // Returns every locale entry of the parent, not only the one this wrapper holds.
            return config.getLocaleProjectConfigs();
        }

        @Override
        public Set<String> mapDalverixCodeToLocale(String dalverixLocaleCode) {
            return config.mapDalverixCodeToLocale(dalverixLocaleCode);
        }

        @Override
        public String getProjectId() {
            return credentials.getProjectId();
        }

        @Override
        public String getUserIdentifier() {
            return credentials.getUserIdentifier();
        }

        @Override
        public String getTokenSecret() {
            try {
                // Uses the parent's CryptoSupport, because the wrapper holds no crypto reference
                // of its own.
                return config.cryptoSupport.unprotect(credentials.getTokenSecret());
            } catch (CryptoException e) {
                throw new IllegalStateException("Failed to decrypt a token secret", e);
            }
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }
    }

    /**
     * One locale entry as listed by getLocaleProjectConfigs. Unlike the cloud-config wrapper, its
     * isValid also requires a non-empty locale.
     */
    static class JcrDalverixProjectLocaleCredentialsWrapper implements DalverixProjectLocaleCredentials {
        private final CryptoSupport cryptoSupport;
        private final DalverixCredentials credentials;
        private final String locale;

        public JcrDalverixProjectLocaleCredentialsWrapper(CryptoSupport cryptoSupport, DalverixCredentials credentials, String locale) {
            this.cryptoSupport = cryptoSupport;
            this.credentials = credentials;
            this.locale = locale;
        }

        @Override
        public String getLocale() {
            return locale;
        }

        @Override
        public boolean isValid() {
            return StringUtils.isNotEmpty(locale)
                    && StringUtils.isNotEmpty(credentials.getProjectId())
                    && StringUtils.isNotEmpty(credentials.getUserIdentifier())
                    && StringUtils.isNotEmpty(credentials.getTokenSecret());
        }

        @Override
        public String getProjectId() {
            return credentials.getProjectId();
        }

        @Override
        public String getUserIdentifier() {
            return credentials.getUserIdentifier();
        }

        @Override
        public String getTokenSecret() {
            try {
                return cryptoSupport.unprotect(credentials.getTokenSecret());
            } catch (CryptoException e) {
                throw new IllegalStateException("Failed to decrypt a token secret", e);
            }
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }
    }
}
