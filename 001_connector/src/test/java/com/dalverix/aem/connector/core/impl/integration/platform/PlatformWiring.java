/*
 * Shared setup for the platform client tests. register wires the connector's platform components
 * into an OsgiContext, config builds the DalverixConfig each client factory takes, and upload
 * builds the TranslationUploadRequest for the fixed XML page. Tests call register first, fetch
 * factories from the context, create clients from config, and pass upload results to the platform
 * client. Only the token given to config varies, which lets a test build a client with a token the
 * platform refuses.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;
import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.DalverixFacade;
import com.dalverix.aem.connector.core.impl.config.CallbackUriProviderConfig;
import com.dalverix.aem.connector.core.impl.config.NetworkSettingsImpl;
import com.dalverix.aem.connector.core.impl.config.ProjectMetadata;
import com.dalverix.aem.connector.core.impl.config.StringDuplicatesProcessor;
import com.dalverix.aem.connector.core.impl.config.TranslatableContentConfigurationsService;
import com.dalverix.aem.connector.core.impl.integration.ResourceNamespaceResolver;
import com.dalverix.aem.connector.core.impl.integration.TranslationUploadRequest;
import com.dalverix.aem.connector.core.impl.integration.platform.files.FileApiV2ClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.jobs.JobFacadeApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.projects.ProjectApiV2ClientFactory;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.apache.sling.testing.mock.osgi.junit5.OsgiContext;
import org.osgi.framework.Version;

/**
 * Registers the platform clients' components as the host does (from their OSGi metadata), on the SDK
 * stand-in's in-memory platform seeded by /dalverix-platform-seed.json (project p1, user1/secret1).
 * Only host services stay test doubles: the product info and the JCR-backed namespace resolver.
 */
public final class PlatformWiring {
    /**
     * The same id config returns, so explicit project arguments and the clients' configured
     * project agree.
     */
    public static final String PROJECT = "p1";
    /**
     * Holds two text nodes, Hello and World, which is why a file of it counts 2 strings.
     */
    public static final String XML = "<page><title>Hello</title><p>World</p></page>";

    private PlatformWiring() {
    }

    public static void register(OsgiContext context) {
        // getVersion answers 6.5.0, and every other method answers the string "AEM".
        ProductInfo productInfo = (ProductInfo) Proxy.newProxyInstance(ProductInfo.class.getClassLoader(), new Class<?>[]{ProductInfo.class},
                (proxy, method, args) -> method.getName().equals("getVersion") ? new Version(6, 5, 0) : "AEM");
        // The provider is given as a lambda that returns this single instance on every call.
        context.registerService(ProductInfoProvider.class, () -> productInfo);
        // The namespace is the file URI itself whatever the sharing and uniqueness flags are, and
        // paths come back unchanged, so no repository is needed.
        context.registerService(ResourceNamespaceResolver.class, new ResourceNamespaceResolver() {
            @Override
            public String resolveNamespace(TranslationUploadRequest request, boolean shouldShareStrings, boolean shouldUseUniqueStrings) {
                return request.getFileUri();
            }

            @Override
            public String resolvePath(String path, String aemSourceLanguageCode) {
                return path;
            }
        });
        // registerInjectActivateService injects each component's references from services already
        // in the context and then activates it, so a component must follow those it references;
        // ApiInstanceBuilder, for example, precedes ProjectApiV2ClientFactory, whose activate
        // calls it.
        for (Class<?> component : new Class<?>[]{NetworkSettingsImpl.class, ApiInstanceBuilder.class, ProjectMetadata.class,
                JobFacadeApiAdapterFactoryImpl.class, JobBatchesApiAdapterFactoryImpl.class, JobFacadeApiClientFactory.class,
                FileApiV2ClientFactory.class, ProjectApiV2ClientFactory.class, StringDuplicatesProcessor.class,
                JsonAutoDetectStringProcessor.class, CallbackUriProviderConfig.class, TranslatableContentConfigurationsService.class,
                ApiV2DalverixPlatformClientFactory.class}) {
            context.registerInjectActivateService(component);
        }
    }

    /**
     * Locale codes map one to one, so "fr-FR" gives {"fr-FR"}; project, user, validity and write
     * access are fixed, and only the token comes from the caller.
     */
    public static DalverixConfig config(String tokenSecret) {
        return new DalverixConfig() {
            @Override
            public Set<String> mapDalverixCodeToLocale(String dalverixCode) {
                return Collections.singleton(dalverixCode);
            }

            @Override
            public String getProjectId() {
                return PROJECT;
            }

            @Override
            public String getUserIdentifier() {
                return "user1";
            }

            @Override
            public String getTokenSecret() {
                return tokenSecret;
            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public boolean isReadOnly() {
                return false;
            }
        };
    }

    /** An upload of {@link #XML} as a page, built as SynchronousDalverixFacade builds it. */
    public static TranslationUploadRequest upload(String batchUid, String fileUri, String targetLocale) {
        // A new stream is built on each call, so every request carries its own unread copy of XML.
        DalverixFacade.Resource page = DalverixFacade.PlainResource.builder().path("/content/site/en/page").title("Page")
                .mimeType("text/xml").type(DalverixFacade.Type.XML)
                .contentStream(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).build();
        // AEM source code en is paired with platform source en-US, the project's source locale
        // that ProjectApiV2ClientTest reads; the target locale is passed through as given.
        return TranslationUploadRequest.builder().projectUid(PROJECT).batchUid(batchUid).fileUri(fileUri).resource(page)
                .aemSourceLocaleCode("en").dalverixSourceLocaleCode("en-US").dalverixTargetLocaleCode(targetLocale).build();
    }
}
