/*
 * Adapts a Resource into a DalverixCloudConfig for Sling's adaptTo. getAdapter first re-reads the
 * resource through a service resolver and checks whether its jcr:content child has
 * cq:cloudservicename equal to CONFIG_NAME. If it does not, findDalverixConfigurationContentPath
 * cuts the path at its first "/translation/" segment and runs a JCR-SQL2 query in a separate
 * service session to find a marked page content node below that point. createConfig builds the
 * result from the OSGi credentials when those are specified, and otherwise from the page's own
 * properties. The service resolver is closed in a finally block before the result is returned.
 */
package com.dalverix.aem.connector.core.impl.config;

import com.adobe.granite.crypto.CryptoSupport;
import com.dalverix.aem.connector.automation.ui.DalverixDialogConfiguration;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixCredentialsConfiguration;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;

import java.util.Collections;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts configuration resources to {@link DalverixCloudConfig}.
 **/
@Component
@Service(AdapterFactory.class)
public class DalverixCloudConfigAdapterFactory implements AdapterFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixCloudConfigAdapterFactory.class);
    /**
     * Value of cq:cloudservicename that marks a Dalverix config page's content node.
     */
    public static final String CONFIG_NAME = "dalverix-translation";
    /**
     * The first %s is the ancestor path and the second is the service name; both are filled by
     * String.format. For example, "/conf/a/translation" yields
     * ISDESCENDANTNODE('/conf/a/translation') and s.'cq:cloudservicename'='dalverix-translation'.
     */
    public static final String TRANSLATION_OBJECT_QUERY =
                    "SELECT * FROM [cq:PageContent] AS s WHERE " +
                    "ISDESCENDANTNODE('%s') and " +
                    "s.'cq:cloudservicename'='%s'";

    /**
     * Registered only for Resource to DalverixCloudConfig; other requests return null.
     */
    @Property(name = AdapterFactory.ADAPTER_CLASSES)
    protected static final String[] ADAPTER_CLASSES = new String[] { DalverixCloudConfig.class.getName() };

    /**
     * Only Resource is registered as adaptable, but getAdapter still checks the type itself
     * because it accepts any Object.
     */
    @Property(name = AdapterFactory.ADAPTABLE_CLASSES)
    protected static final String[] ADAPTABLE_CLASSES = new String[] { Resource.class.getName() };

    /**
     * Handed to JcrDalverixCloudConfig so that it can unprotect stored token secrets.
     */
    @Reference
    private CryptoSupport cryptoSupport;

    /**
     * Passed into every config that createConfig builds.
     */
    @Reference
    private ProjectApiClientFactory projectApiClientFactory;

    /**
     * Used only to open the query session in findDalverixConfigurationContentPath.
     */
    @Reference
    private SlingRepository repository;

    /**
     * Opens the service resolver that getAdapter uses for each lookup.
     */
    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * Consulted only to decide whether to log a warning when a path has no translation segment.
     */
    @Reference
    private DalverixDialogConfiguration dalverixDialogConfiguration;

    /**
     * When isSpecified() is true, every config built here uses these credentials instead of the
     * page's properties.
     */
    @Reference
    private DalverixCredentialsConfiguration osgiCredentialsConfig;

    /**
     * Returns null for an unsupported target type, a null or non-Resource adaptable, a path the
     * service user cannot read, a login failure, or when no marked config page is found.
     */
    @Override
    public <A> A getAdapter(Object adaptable, Class<A> adapterType) {
        // This compares Class objects by identity, so a request for a subtype or supertype of
        // DalverixCloudConfig also gets null.
        if (adapterType != DalverixCloudConfig.class) {
            // This is not intended to adapt into anything else
            return null;
        }

        if (adaptable == null) {
            LOGGER.error("Couldn't adapt null config resource");
            return null;
        }

        if (!(adaptable instanceof Resource)) {
            LOGGER.error("Couldn't adapt non-resource config");
            return null;
        }

        Resource configResource = (Resource) adaptable;
        ResourceResolver resourceResolver = null;
        DalverixCloudConfig config = null;
        String configResourcePath = configResource.getPath();
        LOGGER.trace("Looking for config by path=\"{}\"", configResourcePath);

        try {
            // An empty authentication map gives this bundle's mapped service user. The lookup
            // therefore depends on that user's read rights, not on the rights of the caller's
            // resolver.
            resourceResolver = resolverFactory.getServiceResourceResolver(Collections.emptyMap());

            configResource = resourceResolver.getResource(configResourcePath);
            if (configResource == null) {
                LOGGER.error("Couldn't locate config resource path=\"{}\". Check connector permissions.", configResourcePath);
                return null;
            }

            // Fast path, taken when the adapted resource is itself the config page.
            Resource configPageContentResource = configResource.getChild("jcr:content");
            if (configPageContentResource != null && CONFIG_NAME.equals(getConfigName(configPageContentResource))) {
                LOGGER.trace("Adapting path=\"{}\" to DalverixCloudConfig...", configPageContentResource.getPath());
                config = createConfig(configPageContentResource);
            }

            // Fallback, taken when the adapted resource is some other page: search below its
            // translation ancestor.
            if (config == null) {
                String configPath = findDalverixConfigurationContentPath(configResource);
                if (configPath != null) {
                    // The path returned by the query is resolved again through the same service
                    // resolver.
                    configPageContentResource = resourceResolver.getResource(configPath);
                    if (configPageContentResource != null) {
                        config = createConfig(configPageContentResource);
                    }
                }
            }
        } catch (LoginException e) {
            LOGGER.error("Failed to login into repository for adapting config path={}", configResourcePath, e);
            return null;
        } finally {
            // Runs on every exit from the try block, including the early returns, so the resolver
            // is closed whenever it was opened.
            if (resourceResolver != null && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }

        // Casting null returns null, so a lookup that finds nothing yields null here.
        return adapterType.cast(config);
    }

    /**
     * Returns the raw property as an Object. The caller compares it with CONFIG_NAME.equals, so a
     * missing or non-string value never matches.
     */
    private static Object getConfigName(Resource configPageContentResource) {
        return configPageContentResource.getValueMap().get("cq:cloudservicename");
    }

    /**
     * Example: "/conf/a/translation/b" becomes "/conf/a" + "/translation" = "/conf/a/translation".
     * The contains check needs a slash on both sides, so a path that ends in "/translation" is not
     * searched. When several nodes match, the first row the query returns wins, because the query
     * has no ORDER BY clause.
     */
    private String findDalverixConfigurationContentPath(Resource resource) {
        String path = resource.getPath();
        if (StringUtils.contains(path, "/translation/")) {
            path = StringUtils.substringBefore(path, "/translation/") + "/translation";

            LOGGER.trace("Trying to find configuration under path=\"{}\"", path);

            try {
                // Null arguments request the default workspace. The inner finally logs this
                // session out.
                Session session = repository.loginService(null, null);
                // single quotes are doubled so the path stays a valid JCR-SQL2 string literal
                final String queryString = String.format(TRANSLATION_OBJECT_QUERY, path.replace("'", "''"), CONFIG_NAME);

                try {
                    Query query = session.getWorkspace().getQueryManager()
                            .createQuery(queryString, Query.JCR_SQL2);
                    NodeIterator nodes = query.execute().getNodes();

                    // An empty result means no marked page exists under this translation root.
                    if (!nodes.hasNext()) {
                        return null;
                    }

                    return nodes.nextNode().getPath();
                } catch (RepositoryException e) {
                    LOGGER.error("Couldn't to get Dalverix configuration for path='{}'. Failed to run query '{}'",
                            resource.getPath(),
                            queryString,
                            e);
                } finally {
                    // Logs the session out after a hit, after an empty result and after a query
                    // failure alike.
                    session.logout();
                }
            } catch (RepositoryException e) {
                // This catch covers a failed loginService. The method then falls through to return
                // null.
                LOGGER.error("Couldn't get Dalverix configuration for path='{}'. Initialization of JCR Session failed",
                        resource.getPath(),
                        e);
            }
        } else {
            // When legacy config validation is enabled, a missing config is not logged here.
            if (!dalverixDialogConfiguration.isLegacyConfigValidationEnabled()) {
                LOGGER.warn("Couldn't find Dalverix configuration by configPath=\"{}\"", path);
            }
        }

        return null;
    }

    /**
     * OSGi-supplied credentials take precedence over the page's own properties whenever they are
     * specified.
     */
    private DalverixCloudConfig createConfig(Resource configPageContentResource) {
        if (osgiCredentialsConfig.isSpecified()) {
            return new OsgiDalverixCloudConfig(osgiCredentialsConfig, projectApiClientFactory, configPageContentResource.getResourceResolver());
        }
        return new JcrDalverixCloudConfig(configPageContentResource, cryptoSupport, projectApiClientFactory);
    }

    /**
     * These public setters assign the same fields that the bind methods assign.
     */
    public void setResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resolverFactory = resourceResolverFactory;
    }

    public void setDalverixDialogConfiguration(DalverixDialogConfiguration dalverixDialogConfiguration) {
        this.dalverixDialogConfiguration = dalverixDialogConfiguration;
    }

    public void setOsgiCredentialsConfig(DalverixCredentialsConfiguration osgiCredentialsConfig) {
        this.osgiCredentialsConfig = osgiCredentialsConfig;
    }

    /*
     * OSGi reference bind/unbind methods
     */

    @SuppressWarnings("JavadocMethod")
    protected void bindCryptoSupport(CryptoSupport cryptoSupport) {
        this.cryptoSupport = cryptoSupport;
    }

    protected void unbindCryptoSupport(CryptoSupport cryptoSupport) {
        // The field is cleared only when the instance being unbound is the current one. A late
        // unbind of an old service therefore does not wipe a newer binding. The other unbind
        // methods follow the same rule.
        if (this.cryptoSupport == cryptoSupport) {
            this.cryptoSupport = null;
        }
    }

    protected void bindProjectApiClientFactory(ProjectApiClientFactory projectApiClientFactory) {
        this.projectApiClientFactory = projectApiClientFactory;
    }

    protected void unbindProjectApiClientFactory(ProjectApiClientFactory projectApiClientFactory) {
        if (this.projectApiClientFactory == projectApiClientFactory) {
            this.projectApiClientFactory = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resolverFactory == resourceResolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindDalverixDialogConfiguration(DalverixDialogConfiguration dalverixDialogConfiguration) {
        this.dalverixDialogConfiguration = dalverixDialogConfiguration;
    }

    protected void unbindDalverixDialogConfiguration(DalverixDialogConfiguration dalverixDialogConfiguration) {
        if (this.dalverixDialogConfiguration == dalverixDialogConfiguration) {
            this.dalverixDialogConfiguration = null;
        }
    }

    protected void bindOsgiCredentialsConfig(DalverixCredentialsConfiguration osgiCredentialsConfig) {
        this.osgiCredentialsConfig = osgiCredentialsConfig;
    }

    protected void unbindOsgiCredentialsConfig(DalverixCredentialsConfiguration osgiCredentialsConfig) {
        if (this.osgiCredentialsConfig == osgiCredentialsConfig) {
            this.osgiCredentialsConfig = null;
        }
    }
}
