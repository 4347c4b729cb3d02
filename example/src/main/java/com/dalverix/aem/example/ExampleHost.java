/*
 * Runs a self-contained author host for the connector. start sets up an AEM Mocks context on an
 * Oak repository, then boot adds adapters shared across threads, loads content and a user with
 * full rights, and registers the host services AEM Mocks lacks. It then starts the HTTP server and
 * feeds its address into the OSGi configurations before reading and activating the bundles'
 * components, so components see their configuration when they start. main prints a component
 * report and blocks until the JVM shuts down, when stop closes the server and the context.
 */
package com.dalverix.aem.example;

import com.adobe.cq.launches.api.LaunchManagerFactory;
import com.adobe.granite.crypto.CryptoSupport;
import com.adobe.granite.license.ProductInfoProvider;
import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.core.MachineTranslationUtil;
import com.adobe.granite.translation.core.TranslationCloudConfigUtil;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.day.cq.wcm.api.PageManagerFactory;
import com.dalverix.aem.host.HostAdapters;
import com.dalverix.aem.host.HostCryptoSupport;
import com.dalverix.aem.host.HostFrameworkUtilHelper;
import com.dalverix.aem.host.HostGuideLocalizationService;
import com.dalverix.aem.host.HostJobManager;
import com.dalverix.aem.host.HostLaunches;
import com.dalverix.aem.host.HostMachineTranslationUtil;
import com.dalverix.aem.host.HostPageManagerFactory;
import com.dalverix.aem.host.HostProductInfoProvider;
import com.dalverix.aem.host.HostResourceEvents;
import com.dalverix.aem.host.HostScheduler;
import com.dalverix.aem.host.HostSlingRequestProcessor;
import com.dalverix.aem.host.HostTranslationCloudConfigUtil;
import com.dalverix.aem.host.HostTranslationConfig;
import com.dalverix.aem.host.TranslationWorkflows;
import com.dalverix.aem.host.WorkflowEngine;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import io.wcm.testing.mock.aem.context.AemContextImpl;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.jcr.Session;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import java.lang.reflect.Field;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.adapter.SlingAdaptable;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.scheduler.Scheduler;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The example host: AEM Mocks (JCR_OAK) with the example content, the host stand-ins, every component of the
 * connector's bundles, served over HTTP on 127.0.0.1 (port 4502, or the system property dalverix.example.port).
 */
public final class ExampleHost extends AemContextImpl {

    /**
     * Serves as both user ID and password, for the repository user and for the HTTP server.
     */
    static final String USER = "author";
    static final String PORT_PROPERTY = "dalverix.example.port";
    /**
     * When unset at boot, a temporary copy of /platform-seed.json is written and its path is
     * stored under this property.
     */
    static final String SEED_PROPERTY = "dalverix.platform.seed";

    /** Content files and where they are loaded. */
    private static final String[][] CONTENT = {
        {"/content/libs-languages.json", "/libs/wcm/core/resources/languages"},
        {"/content/apps.json", "/apps/dalverix-example"},
        {"/content/conf.json", "/conf/dalverix-example"},
        {"/content/conf-mt.json", "/conf/dalverix-example-mt"},
        {"/content/conf-global.json", "/conf/global/settings"},
        {"/content/site.json", "/content/dalverix-example"},
        {"/content/site-mt.json", "/content/dalverix-example-mt"},
        {"/content/dam.json", "/content/dam/dalverix-example"},
        {"/content/forms.json", "/content/forms/af/dalverix-example"},
        {"/content/projects.json", "/content/projects"},
        {"/content/workflow-models.json", "/var/workflow/models"},
        {"/content/var-dalverix.json", "/var/dalverix-connector"},
        {"/content/etc-dalverix.json", "/etc/dalverix"},
        {"/content/etc-workflow-models.json", "/etc/workflow/models/dalverix"},
        {"/content/launches.json", "/content/launches"},
        {"/content/aem-start.json", "/aem/start"},
    };

    /** Binary files and where they are loaded: the DAM assets' original renditions, the property mappings. */
    private static final String[][] FILES = {
        {"/content/files/logo.svg", "/content/dam/dalverix-example/en/logo.svg", "image/svg+xml"},
        {"/content/files/logo.svg", "/content/dam/dalverix-example/fr/logo.svg", "image/svg+xml"},
        {"/content/files/brochure.txt", "/content/dam/dalverix-example/en/brochure.txt", "text/plain"},
    };

    private HttpHost http;
    private List<Bundles.Component> components;
    private int port;

    private ExampleHost() {
        // Set before setUp, because createAuthor needs a JCR session with a user manager, which a
        // JCR-backed resolver provides.
        setResourceResolverType(ResourceResolverType.JCR_OAK);
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host;
        try {
            // Integer.getInteger falls back to 4502 when the property is missing or isn't an
            // integer.
            host = start(Integer.getInteger(PORT_PROPERTY, 4502));
        } catch (Exception | Error e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
        host.report(System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        // Joining the current thread never returns, so main keeps the process alive until it is
        // stopped and the shutdown hook runs.
        Thread.currentThread().join();
    }

    static ExampleHost start(int port) throws Exception {
        ExampleHost host = new ExampleHost();
        // setUp must come first, because boot looks up services from the context.
        host.setUp();
        host.boot(port);
        return host;
    }

    private void boot(int wantedPort) throws Exception {
        // Runs first so that every adaptTo during the later steps, on any thread, finds the
        // adapter factories.
        shareAdapters();
        ResourceResolverFactory factory = getService(ResourceResolverFactory.class);
        // Content is loaded before the author user and before any component, so components find
        // their configuration nodes at activation.
        loadContent();
        createAuthor();

        // the host services AEM Mocks lacks
        WorkflowEngine workflows = new WorkflowEngine(factory, bundleContext());
        registerService(CryptoSupport.class, HostCryptoSupport.create());
        registerService(ProductInfoProvider.class, new HostProductInfoProvider());
        registerService(TranslationCloudConfigUtil.class, HostTranslationCloudConfigUtil.create(factory));
        registerService(TranslationConfig.class, HostTranslationConfig.create(factory));
        registerService(MachineTranslationUtil.class, HostMachineTranslationUtil.create());
        registerService(LaunchManagerFactory.class, HostLaunches.factory());
        registerService(JobManager.class, HostJobManager.create(bundleContext()));
        registerService(Scheduler.class, HostScheduler.create());
        registerService(SlingRequestProcessor.class, new HostSlingRequestProcessor());
        HostFrameworkUtilHelper.setBundle(bundleContext().getBundle(), "com.dalverix.aem.connector.");
        bundleContext().registerService(HostGuideLocalizationService.NAME, new HostGuideLocalizationService("en", "fr", "de"), null);
        // Ranking 1000 puts it ahead of any PageManagerFactory registered without a ranking, which
        // OSGi treats as 0.
        registerService(PageManagerFactory.class, new HostPageManagerFactory(), "service.ranking", 1000);
        TranslationWorkflows translation = new TranslationWorkflows(bundleContext());
        for (String label : TranslationWorkflows.LABELS) {
            // One WorkflowProcess per label, each found through its process.label property.
            registerService(WorkflowProcess.class, translation.process(label), "process.label", label);
        }
        translation.poll(factory, 10);
        registerService(AdapterFactory.class, new HostAdapters(workflows),
            AdapterFactory.ADAPTABLE_CLASSES, HostAdapters.ADAPTABLES, AdapterFactory.ADAPTER_CLASSES, HostAdapters.ADAPTERS,
            "service.ranking", -1000); // asked before AEM Mocks' factories

        // the HTTP server first (its port goes into the configurations), then configurations, seed and components
        http = new HttpHost(bundleContext(), factory, USER, USER);
        // The returned port is the one actually bound, which may differ from the wanted one;
        // configure and report use it.
        port = http.start(wantedPort);
        configure("http://127.0.0.1:" + port);
        // A seed path given by the caller is kept; only a missing one gets the bundled seed.
        if (System.getProperty(SEED_PROPERTY) == null) {
            Path seed = Files.createTempFile("dalverix-platform-seed", ".json");
            try (InputStream in = ExampleHost.class.getResourceAsStream("/platform-seed.json")) {
                Files.copy(in, seed, StandardCopyOption.REPLACE_EXISTING);
            }
            System.setProperty(SEED_PROPERTY, seed.toString());
        }
        // Components are read and registered only after configurations and seed are in place.
        components = Bundles.read();
        Bundles.register(this, components);
        HostResourceEvents.start(factory, bundleContext());
    }

    /**
     * sling-mock keeps its adapter manager per thread, and a new thread starts with none: every thread (request,
     * workflow, job and the bundles' own pools) is given this context's adapter factories on its first adaptTo.
     */
    private void shareAdapters() throws ReflectiveOperationException {
        // sling-mock's own per-thread manager is read through reflection and kept as the delegate
        // for the wrapper below.
        Field field = SlingAdaptable.class.getDeclaredField("ADAPTER_MANAGER");
        field.setAccessible(true);
        AdapterManager perThread = (AdapterManager) field.get(null);
        // Marks threads already given the bundle context, so the call below happens once per
        // thread.
        ThreadLocal<Boolean> ready = new ThreadLocal<>();
        SlingAdaptable.setAdapterManager(new AdapterManager() {
            @Override
            public <T> T getAdapter(Object adaptable, Class<T> type) {
                if (ready.get() == null) {
                    MockSling.setAdapterManagerBundleContext(bundleContext());
                    ready.set(true);
                }
                return perThread.getAdapter(adaptable, type);
            }
        });
    }

    private void loadContent() throws Exception {
        for (String[] c : CONTENT) {
            load().json(c[0], c[1]);
        }
        Bundles.loadInitialContent(load());
        for (String[] f : FILES) {
            // Each file becomes the original rendition of its asset; the same SVG serves both the
            // en and fr asset.
            load().binaryFile(f[0], f[1] + "/jcr:content/renditions/original", f[2]);
        }
        load().binaryFile("/content/property_mappings.json", "/conf/global/settings/dalverix/configuration/property_mappings.json",
            "application/json");
        load().binaryFile("/content/files/translation_rules.xml", "/conf/global/settings/translation/rules/translation_rules.xml",
            "application/xml");
        // A single commit persists all loaded content before the author is created.
        resourceResolver().commit();
    }

    private void createAuthor() throws Exception {
        Session session = resourceResolver().adaptTo(Session.class);
        UserManager users = ((JackrabbitSession) session).getUserManager();
        // The password equals the user ID.
        User author = users.createUser(USER, USER);
        users.createGroup("dalverix-projects-owners").addMember(author);
        // Grants jcr:all on the whole repository; the final true makes it an allow entry.
        AccessControlUtils.addAccessControlEntry(session, "/", author.getPrincipal(), new String[] {"jcr:all"}, true);
        session.save();
    }

    /** The OSGi configurations of osgi-config.json, ${host} standing for this host's address. */
    private void configure(String address) throws Exception {
        Map<String, Map<String, Object>> configs;
        try (InputStream in = ExampleHost.class.getResourceAsStream("/osgi-config.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${host}", address);
            configs = new Gson().fromJson(json, new TypeToken<Map<String, Map<String, Object>>>() { }.getType());
        }
        ConfigurationAdmin configAdmin = getService(ConfigurationAdmin.class);
        for (Map.Entry<String, Map<String, Object>> e : configs.entrySet()) {
            Hashtable<String, Object> props = new Hashtable<>();
            // Gson reads every JSON number as a Double, so integral values become Integer (10.0
            // becomes 10, 0.5 stays a Double). Lists become String arrays through String.valueOf,
            // so [1, 2] gives {"1.0", "2.0"}.
            e.getValue().forEach((k, v) -> props.put(k, v instanceof List ? ((List<?>) v).stream().map(String::valueOf).toArray(String[]::new)
                : v instanceof Double && (Double) v == Math.rint((Double) v) ? (Object) ((Double) v).intValue() : v));
            // Each top-level key of the JSON is used as the PID.
            configAdmin.getConfiguration(e.getKey()).update(props);
        }
    }

    int port() {
        return port;
    }

    List<Bundles.Component> components() {
        return components;
    }

    void report(PrintStream out) {
        out.println("Dalverix example host at http://127.0.0.1:" + port + "/ (user " + USER + ")");
        for (Bundles.Component c : components) {
            // Inactive components also show their problem text, which reads "not registered" for a
            // component register never reached.
            out.println((c.active ? "  active    " : "  INACTIVE  ") + c.bundle + " " + c.name + (c.active ? "" : ": " + c.problem));
        }
        out.println(components.stream().filter(c -> c.active).count() + " of " + components.size() + " components active");
    }

    void stop() {
        // http is null when boot failed before the server was started.
        if (http != null) {
            http.stop();
        }
        tearDown();
    }
}
