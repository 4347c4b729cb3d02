/*
 * Serves as the shared base for the connector's Sling servlets. Each GET or POST opens a service
 * resource resolver, hands it to the doGetInternal or doPostInternal hook that subclasses
 * override, and closes it afterwards, so subclasses never manage its lifetime. A subclass that
 * overrides neither hook answers with Sling's not-implemented response. Helpers read mandatory
 * parameters, write JSON bodies and find the cloud config for a content path in two steps:
 * ServletUtils locates it, then CloudConfigResolver refines it with a project UID. Other helpers
 * split or expand semicolon-separated payloads into page or asset paths.
 */
package com.dalverix.aem.connector.automation.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalverix.aem.connector.automation.CloudConfigResolver;
import com.dalverix.aem.connector.automation.impl.AssetLanguageCopyManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for various Servlets inside project
 */
@SuppressWarnings({"ClassNameSameAsAncestorName", "ComponentNotRegistered"})
// ComponentNotRegistered - this is just a base class, it goes as abstract @Component
@Component(componentAbstract = true)
public abstract class DalverixBaseServlet extends SlingAllMethodsServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixBaseServlet.class);
    public static final String PROJECT_UID_PARAM_NAME = "projectUid";
    public static final String ASSET_ROOT_FOLDER =  "/content/dam";
    public static final String FORMS_ROOT_FOLDER =  "/content/forms";
    // Gson objects keep no per-call state, so one instance is shared by all concurrent requests.
    private static final Gson GSON = new GsonBuilder().create();

    // Carries both the Felix SCR and the OSGi Declarative Services annotation, so the reference is
    // declared whichever processor builds the component.
    @Reference @org.osgi.service.component.annotations.Reference
    protected ResourceResolverFactory resourceResolverFactory;

    @Reference @org.osgi.service.component.annotations.Reference
    protected ServletUtils servletUtils;

    @Reference @org.osgi.service.component.annotations.Reference
    protected CloudConfigResolver cloudConfigResolver;

    @org.osgi.service.component.annotations.Reference
    protected TranslationPayloadResolver translationPayloadResolver;

    @Override
    public void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
            throws ServletException, IOException {

        ResourceResolver resourceResolver = null;
        try {
            // The empty authentication map asks for the bundle's default service user, so
            // repository access runs with that mapped user's rights and not the caller's session;
            // a LoginException becomes a ServletException.
            resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.<String, Object>emptyMap());
            doPostInternal(request, response, resourceResolver);
        } catch (LoginException e) {
            LOGGER.error("Couldn't start session to the repository", e);
            throw new ServletException("Couldn't start session to the repository", e);
        } finally {
            // Closing in finally releases the resolver even when the hook throws; the isLive check
            // skips a resolver that is already closed.
            if (null != resourceResolver && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    @Override
    public void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
            throws ServletException, IOException {

        ResourceResolver resourceResolver = null;
        try {
            resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.<String, Object>emptyMap());
            doGetInternal(request, response, resourceResolver);
        } catch (LoginException e) {
            LOGGER.error("Couldn't start session to the repository", e);
            throw new ServletException("Couldn't start session to the repository", e);
        } finally {
            if (null != resourceResolver && resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }

    }

    // Default hook, meant to be overridden; the resolver passed in is owned and closed by doPost,
    // so an implementation must not keep it past the call.
    protected void doPostInternal(@Nonnull SlingHttpServletRequest request,
                                  @Nonnull SlingHttpServletResponse response, @Nonnull ResourceResolver resourceResolver)
            throws ServletException, IOException {
        handleMethodNotImplemented(request, response);
    }

    protected void doGetInternal(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response,
            @Nonnull ResourceResolver resourceResolver) throws ServletException, IOException {
        handleMethodNotImplemented(request, response);
    }

    // A missing parameter or an empty string throws IllegalArgumentException with the caller's
    // message, but a value of only spaces passes because isEmpty does not trim.
    protected static String getMandatoryParameter(@Nonnull SlingHttpServletRequest request, String paramName,
            String errorMessage) {
        String paramValue = request.getParameter(paramName);
        if (StringUtils.isEmpty(paramValue)) {
            throw new IllegalArgumentException(errorMessage);
        }
        return paramValue;
    }


    protected static void writeJson(@Nonnull SlingHttpServletResponse response, @Nonnull Object data)
            throws IOException {
        // Encoding and content type are set before getWriter because the writer's charset is fixed
        // when it is obtained; in the other order the body would use the container default.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        GSON.toJson(data, response.getWriter());
    }

    protected DalverixCloudConfig getDalverixConfig(ResourceResolver resourceResolver, String resourcePath,
            String projectUid) {
        // getCloudConfigByPagePath already throws IllegalArgumentException when the path does not
        // resolve, so a null here means the resource exists but has no config applied.
        DalverixCloudConfig legacyConfig = servletUtils.getCloudConfigByPagePath(resourceResolver, resourcePath, DalverixCloudConfig.class);
        if (legacyConfig == null) {
            throw new IllegalArgumentException(String.format("The resource path=\"%s\" does not have any Dalverix Cloud Config associated with it", resourcePath));
        }
        // Second step: the resolver picks the config to use from the located one, the path and the
        // project UID.
        return cloudConfigResolver.getConfigByPath(legacyConfig, resourceResolver, resourcePath, projectUid);
    }

    protected List<String> getPayloadPaths(String payload, AssetLanguageCopyManager assetLanguageCopyManager) throws DalverixException {
        // StringUtils.split drops empty tokens, so "/content/dam/a;;/content/dam/b;" yields two
        // paths.
        List<String> payloadPaths = Stream.of(StringUtils.split(payload, ";")).collect(Collectors.toList());
        // Only the start of the whole payload is checked, case-insensitively:
        // "/content/dam/a;/content/site/p" goes to the asset manager in full, while
        // "/content/site/p;/content/dam/a" is returned unexpanded.
        return StringUtils.startsWithIgnoreCase(payload, ASSET_ROOT_FOLDER) ? assetLanguageCopyManager.getAssetsUnderPaths(payloadPaths) : payloadPaths;
    }

    /** The first page of the payload (Experience Fragment folders expanded), see {@link TranslationPayloadResolver#resolveFirstPath}. */
    protected String resolveFirstPayloadPath(SlingHttpServletRequest request, String payload) {
        // Uses the request's own resolver, not the service resolver, so the caller's permissions
        // decide what is found; the excluded paths are also read from the request.
        return translationPayloadResolver.resolveFirstPath(request.getResourceResolver(), payload, TranslationPayloadResolver.excludedPaths(request));
    }

    /** All pages of the payload (Experience Fragment folders expanded), see {@link TranslationPayloadResolver#resolvePaths}. */
    protected List<String> resolvePayloadPaths(SlingHttpServletRequest request, String payload) throws DalverixValidationException {
        return translationPayloadResolver.resolvePaths(request.getResourceResolver(), payload, TranslationPayloadResolver.excludedPaths(request));
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // Clears the field only when the departing service is the one held, so an unbind that
        // arrives after a replacement is bound leaves the new reference in place.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }

    protected void bindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        this.cloudConfigResolver = cloudConfigResolver;
    }

    protected void unbindCloudConfigResolver(CloudConfigResolver cloudConfigResolver) {
        if (this.cloudConfigResolver == cloudConfigResolver) {
            this.cloudConfigResolver = null;
        }
    }
}
