package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.crypto.CryptoSupport;
import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.spi.MDCAdapter;

/** The translation dialog's data servlets, as the dialog requests them, on the example host. */
class DialogServletsTest {

    static final String EN = "/content/dalverix-example/en";
    static final String S = "/services/dalverix/";
    static final String CONFIG = "/conf/dalverix-example/settings/cloudconfigs/translation/dalverix-translation/dalverix-example";
    static final String NO_CONFIG = "/content/projects";
    /** A page whose conf holds a copy of the example's Dalverix config and a machine translation integration config. */
    static final String MT_PAGE = "/content/dialog-test";
    static final String COPY = "/conf/dialog-test/settings/cloudconfigs/translation/dalverix-translation/dalverix-example";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.host();
        String page = "{'jcr:primaryType':'cq:Page','jcr:content':{'jcr:primaryType':'cq:PageContent','cq:conf':'/conf/dialog-test',"
            + "'jcr:language':'en'}}";
        String conf = "{'jcr:primaryType':'sling:Folder','settings':{'jcr:primaryType':'sling:Folder','cloudconfigs':{'jcr:primaryType':"
            + "'sling:Folder','translation':{'jcr:primaryType':'sling:Folder','dalverix-translation':{'jcr:primaryType':'sling:Folder'},"
            + "'translationcfg':{'jcr:primaryType':'sling:Folder','default':{'jcr:primaryType':'cq:Page','jcr:content':{'jcr:primaryType':"
            + "'cq:PageContent','defaultTranslationProviderWorkflowForSites':'MACHINE_TRANSLATION',"
            + "'autoExecuteTranslationWorkflowForSites':true,'autoExecuteTranslationWorkflowForAssets':true}}}}}}}";
        host.load().json(new ByteArrayInputStream(page.replace('\'', '"').getBytes(StandardCharsets.UTF_8)), MT_PAGE);
        host.load().json(new ByteArrayInputStream(conf.replace('\'', '"').getBytes(StandardCharsets.UTF_8)), "/conf/dialog-test");
        host.resourceResolver().copy(CONFIG, COPY.substring(0, COPY.lastIndexOf('/')));
        host.resourceResolver().commit();
    }

    @Test
    void configInfoAndProjectConfigsNameTheExampleProject() throws Exception {
        assertEquals("{\"configPath\":\"/conf/dalverix-example\",\"projectId\":\"dx-example\",\"projectName\":\"Dalverix Example site\","
            + "\"sourceLocale\":\"en-US\"}", ok(TestHost.get(S + "config/info", "path", EN + ".html;x=1")));
        assertEquals("[{\"projectUid\":\"dx-example\",\"projectName\":\"Dalverix Example site\",\"projectSourceLocale\":\"en-US\","
            + "\"isSelected\":true}]", ok(TestHost.get(S + "project-configs", "path", EN + ".html")));
    }

    @Test
    void dialogOptionsAreTheConfiguredDefaults() throws Exception {
        assertEquals("{\"autoAuthorize\":false,\"validateTargetContentExistence\":false,\"pseudo\":false}",
            ok(TestHost.get(S + "dialog-options")));
    }

    @Test
    void jobsAndJobDetailShowAJobOfTheProject() throws Exception {
        DalverixCloudConfig config = host.getService(CloudConfigLocator.class).getCloudConfig(CONFIG, DalverixCloudConfig.class);
        String uid;
        try (JobApiClient client = host.getService(JobApiClientFactory.class).createClient(config)) {
            uid = client.createJob("Dialog job", List.of("fr-FR"), new Date());
        }
        String jobs = ok(TestHost.get(S + "jobs", "path", EN, "projectUid", "dx-example"));
        assertTrue(jobs.contains("\"uid\":\"" + uid + "\",\"name\":\"Dialog job\""), jobs);
        String detail = ok(TestHost.get(S + "jobs/detail", "path", EN, "uid", uid));
        assertTrue(detail.startsWith("{\"name\":\"Dialog job\",\"state\":\"AWAITING_AUTHORIZATION\""), detail);
        assertTrue(detail.endsWith("\"targetLocales\":[{\"code\":\"fr\",\"name\":\"French\"}]}"), detail);
        error(TestHost.get(S + "jobs/name/validator", "payload", EN, "jobName", "DIALOG job"), 400, "");
    }

    @Test
    void customFieldsAreTheConfiguredOnesOfTheProject() throws Exception {
        assertEquals("[{\"fieldUID\":\"cf-owner\",\"fieldName\":\"Owner\",\"fieldType\":\"SHORT_TEXT\"}]",
            ok(TestHost.get(S + "project/custom-fields", "path", EN)));
    }

    @Test
    void targetLanguagesComeFromTheLanguageCopies() throws Exception {
        String fr = "{\"code\":\"fr\",\"name\":\"French [fr]\"}";
        String de = "{\"code\":\"de\",\"name\":\"German [de]\"}";
        String languages = ok(TestHost.get(S + "target-languages", "payload", EN + ".html"));
        assertTrue(languages.equals("[" + fr + "," + de + "]") || languages.equals("[" + de + "," + fr + "]"), languages);
        String groups = ok(TestHost.get(S + "language-groups", "path", EN));
        assertTrue(groups.startsWith("{\"groups\":[{\"uid\":\"lg-europe\",\"name\":\"Europe\",\"targetLocales\":[" + fr + "," + de + "]"), groups);
        assertEquals("{\"translationMethod\":\"HUMAN_TRANSLATION\"}", ok(TestHost.get(S + "translation/method", "payload", EN)));
    }

    @Test
    void languagesDatasourceAndRenderConditionAreServedByResourceType() throws Exception {
        String dialog = "/apps/dalverix-example/translation/items/";
        assertEquals("[{\"text\":\"French [fr]\",\"value\":\"fr\"},{\"text\":\"German [de]\",\"value\":\"de\"}]",
            ok(TestHost.get(dialog + "languages/datasource.json", "payload", EN)));
        assertEquals("[{\"text\":\"German [de]\",\"value\":\"de\"}]",
            ok(TestHost.get(dialog + "languages/datasource.1.10.json", "payload", EN)));
        assertEquals("[{\"text\":\"French [fr]\",\"value\":\"fr\"}]",
            ok(TestHost.get(dialog + "languages/datasource.json", "payload", EN, "query", "fren")));
        assertEquals("{\"check\":true}", ok(TestHost.get(dialog + "translate/granite:rendercondition.json" + EN + ".html")));
        assertEquals("{\"restricted\":false,\"visible\":{\"" + EN + "\":true}}",
            ok(TestHost.post(S + "translation-button/visibility", "path", EN)));
    }

    @Test
    void propertyMappingsAreSavedAndRead() throws Exception {
        String context = "{\"name\":\"/content/dialog-test\",\"components\":[{\"type\":\"dalverix-example/components/text\","
            + "\"mappings\":[{\"propertyName\":\"text\",\"dalverixParser\":\"html\",\"inherit\":false}]}]}";
        ok(TestHost.post(S + "property-mappings", "data", context));
        assertEquals(context, ok(TestHost.get(S + "property-mappings", ":context", "/content/dialog-test")));
    }

    @Test
    void mdcFilterPutsTheProjectIdOnItsPathsOnly() throws Exception {
        // the host logs through slf4j-simple, whose MDC keeps nothing: MDC is given one that does
        Method setAdapter = MDC.class.getDeclaredMethod("setMDCAdapter", MDCAdapter.class);
        setAdapter.setAccessible(true);
        setAdapter.invoke(null, new BasicMDCAdapter());
        Map<String, String> seen = new ConcurrentHashMap<>();
        host.registerService(Filter.class, new Filter() {
            @Override
            public void init(FilterConfig config) {
            }

            @Override
            public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
                seen.put(((SlingHttpServletRequest) req).getRequestPathInfo().getResourcePath(), String.valueOf(MDC.get("projectId")));
                chain.doFilter(req, res);
            }

            @Override
            public void destroy() {
            }
        }, "sling.filter.pattern", "/services/dalverix/.*");
        ok(TestHost.get(S + "jobs", "path", EN));
        ok(TestHost.get(S + "target/locales/validator", "payload", EN, "targetLocaleCodes", "fr"));
        ok(TestHost.get(S + "config/info", "path", EN));
        assertEquals(Map.of(S + "jobs", "dx-example", S + "target/locales/validator", "dx-example", S + "config/info", "null"), seen);
        assertNull(MDC.get("projectId"));
    }

    /** Each validator as the dialog calls it: the example pages pass, and a rule each checks rejects what breaks it. */
    @Test
    void validatorsPassTheExamplePagesAndRejectWhatBreaksTheirRule() throws Exception {
        String about = EN + "/about.html";
        for (String v : List.of("auto/execute", "cloud/config/childpage", "config/match", "cloud/config", "config/features", "source/locale",
            "target/locales", "jobs/name", "page/target", "page/parent", "page/update")) {
            ok(TestHost.get(S + v + "/validator", "payload", about, "targetLocaleCodes", "fr", "targetLocaleCodes", "de",
                "projectUid", "dx-example", "jobName", "Dialog validators", "isDeep", "true"));
        }
        ok(TestHost.get(S + "cloud/config/connection/check", "configPath", CONFIG));
        ok(TestHost.get(S + "machine/translation/method/validator", "payload", MT_PAGE));
        assertEquals("{\"translationMethod\":\"MACHINE_TRANSLATION\"}", ok(TestHost.get(S + "translation/method", "payload", MT_PAGE)));
        error(TestHost.get(S + "machine/translation/method/validator", "payload", about), 400, "requires `Machine translation`");
        // the fuller of the two servlets on this path answers: it adds the provider check
        error(TestHost.get(S + "auto/execute/validator", "payload", MT_PAGE), 400, "supports `Human translation` translation method only");
        error(TestHost.get(S + "config/features/validator", "payload", MT_PAGE), 400, "supports `Human translation` translation method only");
        error(TestHost.get(S + "target/locales/validator", "payload", about, "targetLocaleCodes", "ja"), 400, "ja");
        error(TestHost.get(S + "page/target/validator", "payload", EN + "/products", "targetLocaleCodes", "fr"), 400,
            "missed: /content/dalverix-example/fr/products");
        error(TestHost.get(S + "cloud/config/validator", "payload", about + ";" + MT_PAGE), 400, MT_PAGE);
        error(TestHost.get(S + "source/locale/validator", "payload", about + ";/content/dalverix-example/fr"), 400, "");
    }

    /** /cloud/config saves on a copy of the example config; the connection check then tells the platform's answer. */
    @Test
    void cloudConfigIsSavedAndItsConnectionChecked() throws Exception {
        ResourceResolver rr = host.resourceResolver();
        String copy = COPY;
        assertEquals(200, save(copy, "dx-example", "example-user", "example-secret").statusCode());
        rr.refresh();
        ValueMap saved = rr.getResource(copy + "/jcr:content").getValueMap();
        assertEquals("dx-example", saved.get("projectId", ""));
        assertEquals("example-user", saved.get("userIdentifier", ""));
        assertNotEquals("example-secret", saved.get("tokenSecret", ""));
        assertEquals("example-secret", host.getService(CryptoSupport.class).unprotect(saved.get("tokenSecret", "")));
        assertTrue(saved.get("multiLocaleConfig", "").matches("\\[\\{.*\"locale\":\"de\".*}]"), saved.get("multiLocaleConfig", ""));
        ok(TestHost.get(S + "cloud/config/connection/check", "configPath", copy));

        save(copy, "dx-example", "example-user", "wrong-secret");
        error(TestHost.get(S + "cloud/config/connection/check", "configPath", copy), 401, "Couldn't authenticate credentials");
        save(copy, "dx-unknown", "example-user", "example-secret");
        error(TestHost.get(S + "cloud/config/connection/check", "configPath", copy), 404, "User credentials don't match Project");
    }

    @Test
    void mistakesAnswerAsTheCodeSays() throws Exception {
        error(TestHost.get(S + "config/info"), 400, null);
        error(TestHost.get(S + "jobs/detail", "path", EN), 400, "Mandatory job UID parameter is missing");
        error(TestHost.get(S + "jobs/detail", "path", EN, "uid", "x", "projectUid", "unknown"), 400, "There is no configuration for project");
        error(TestHost.get(S + "jobs", "path", ""), 400, null);
        assertEquals("[]", ok(TestHost.get(S + "jobs", "path", NO_CONFIG)));
        error(TestHost.get(S + "project-configs", "path", "/etc"), 400, "Couldn't get project configurations for path=");
        error(TestHost.get(S + "project-configs", "path", NO_CONFIG), 400, "does not have any Dalverix Cloud Config");
        error(TestHost.get(S + "project/custom-fields", "path", NO_CONFIG), 400, null);
        error(TestHost.get(S + "language-groups"), 400, "Mandatory path parameter is missing");
        error(TestHost.get(S + "language-groups", "path", NO_CONFIG), 400, "does not have any Dalverix Cloud Config");
        error(TestHost.get(S + "translation/method", "payload", ""), 400, "There is no resource");
        error(TestHost.get(S + "translation/method", "payload", NO_CONFIG), 400, "There is no Dalverix config associated");
        error(TestHost.get(S + "cloud/config/connection/check", "configPath", "/conf/nothing"), 400, "cloudConfig is abscent");
        assertEquals(400, TestHost.post(S + "cloud/config").statusCode());
        assertEquals(404, TestHost.post(S + "cloud/config", "configPath", "/conf/nothing").statusCode());
        error(TestHost.get(S + "cloud/config/validator", "payload", ""), 404, "There is no resource");
        error(TestHost.get(S + "cloud/config/validator", "payload", NO_CONFIG), 404, "There is no Dalverix config associated");
        error(TestHost.get(S + "cloud/config/validator", "payload", EN, "projectUid", "unknown"), 400, "There is no configuration for project");
        error(TestHost.get(S + "jobs/name/validator", "payload", EN, "jobName", "x", "projectUid", "unknown"), 400, "There is no configuration for project");
        error(TestHost.get(S + "config/match/validator", "payload", EN), 400, "Target locale codes are missing");
        error(TestHost.get(S + "target/locales/validator", "payload", EN), 400, "Target locale codes are missing");
        error(TestHost.get(S + "auto/execute/validator", "payload", NO_CONFIG), 400, "Could not found machine translation cloud config");
        error(TestHost.get(S + "machine/translation/method/validator", "payload", ""), 404, null);
        assertEquals(400, TestHost.get(S + "property-mappings").statusCode());
    }

    private static HttpResponse<String> save(String configPath, String projectId, String user, String secret) throws Exception {
        return TestHost.post(S + "cloud/config", "configPath", configPath, "locale", "", "projectId", projectId, "userIdentifier", user,
            "tokenSecret", secret, "locale", "de", "projectId", projectId, "userIdentifier", user, "tokenSecret", secret);
    }

    static String ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** The status, and (unless null) the error JSON of ServletUtils.addErrorDetails holding the message. */
    static void error(HttpResponse<String> response, int status, String message) {
        assertEquals(status, response.statusCode(), response.body());
        if (message != null) {
            assertTrue(response.body().startsWith("{\"error\":{\"details\":[\"") && response.body().replace("\\u0027", "'")
                .replace("\\u003d", "=").contains(message), response.body());
        }
    }
}
