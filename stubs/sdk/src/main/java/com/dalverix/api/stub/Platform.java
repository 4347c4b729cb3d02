/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.v2.client.exception.client.AuthenticationErrorException;
import com.dalverix.api.v2.client.exception.client.AuthorizationErrorException;
import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.api.v2.client.exception.client.ValidationErrorException;
import com.dalverix.api.v2.response.ListResponse;
import com.dalverix.cms.gateway.client.command.GetHtmlCommand;
import com.dalverix.jobs.facade.sdk.pto.CustomFieldPTO;
import com.dalverix.jobs.facade.sdk.pto.CustomFieldValuePTO;
import com.dalverix.jobs.facade.sdk.pto.JobStatus;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * In-memory platform shared by every API object of the JVM. Seeded from the JSON file named by the
 * system property {@value #SEED_PROPERTY}, else from the classpath resource {@value #SEED_RESOURCE}.
 * All state is guarded by the platform's monitor.
 */
public final class Platform {
    public static final String SEED_PROPERTY = "dalverix.platform.seed";
    public static final String SEED_RESOURCE = "/dalverix-platform-seed.json";
    private static volatile Platform instance;

    final Seed seed;
    final Map<String, Job> jobs = new LinkedHashMap<>();
    final Map<String, Batch> batches = new LinkedHashMap<>();
    /** Project uid to file uri to file. */
    final Map<String, Map<String, PlatformFile>> files = new LinkedHashMap<>();
    final Map<String, MtFile> mtFiles = new LinkedHashMap<>();
    final List<Map<String, Object>> auditLog = new ArrayList<>();
    final List<GatewayClientImpl> gatewayClients = new CopyOnWriteArrayList<>();
    /** Project uid to uri to the page or resource the CMS gateway sent for it (or its error). */
    final Map<String, Map<String, String>> context = new LinkedHashMap<>();

    private Platform(Seed seed) {
        this.seed = seed;
    }

    public static Platform get() {
        if (instance == null) {
            synchronized (Platform.class) {
                if (instance == null) {
                    instance = new Platform(loadSeed());
                }
            }
        }
        return instance;
    }

    private static Seed loadSeed() {
        String path = System.getProperty(SEED_PROPERTY);
        try (InputStream in = path != null ? Files.newInputStream(Paths.get(path)) : Platform.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in == null) {
                return new Seed();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, Seed.class);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the platform seed " + (path != null ? path : SEED_RESOURCE), e);
        }
    }

    static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Checks a user identifier / token secret pair and returns a bearer token. */
    public String authenticate(String userIdentifier, String userSecret) {
        credentials(userIdentifier, userSecret);
        return "token-" + Integer.toHexString((userIdentifier + ':' + userSecret).hashCode());
    }

    private List<Seed.Credential> credentials(String userIdentifier, String userSecret) {
        List<Seed.Credential> result = new ArrayList<>();
        for (Seed.Credential credential : seed.credentials) {
            if (credential.userIdentifier.equals(userIdentifier) && credential.tokenSecret.equals(userSecret)) {
                result.add(credential);
            }
        }
        if (result.isEmpty()) {
            throw new AuthenticationErrorException("Invalid user identifier or token secret");
        }
        return result;
    }

    /** The project, after checking that the session's credentials give access to it. */
    Seed.Project project(Session session, String projectUid) {
        List<Seed.Credential> granted = credentials(session.userIdentifier, session.userSecret);
        Seed.Project project = seed.projects.stream().filter(p -> p.uid.equals(projectUid)).findFirst()
                .orElseThrow(() -> new NotFoundErrorException("Project not found: " + projectUid));
        if (granted.stream().noneMatch(c -> c.projectUid.equals(projectUid))) {
            throw new AuthorizationErrorException("No access to project " + projectUid);
        }
        return project;
    }

    /** Checks that the session's credentials belong to a project of the account. */
    void account(Session session, String accountUid) {
        List<Seed.Credential> granted = credentials(session.userIdentifier, session.userSecret);
        if (seed.accounts.stream().noneMatch(a -> a.uid.equals(accountUid))) {
            throw new NotFoundErrorException("Account not found: " + accountUid);
        }
        if (seed.projects.stream().noneMatch(p -> p.accountUid.equals(accountUid)
                && granted.stream().anyMatch(c -> c.projectUid.equals(p.uid)))) {
            throw new AuthorizationErrorException("No access to account " + accountUid);
        }
    }

    void checkTargetLocales(Seed.Project project, Collection<String> localeIds) {
        for (String localeId : localeIds) {
            if (!project.targetLocaleIds.contains(localeId)) {
                throw new ValidationErrorException("locale.not.supported", "Locale " + localeId + " is not a target locale of project " + project.uid);
            }
        }
    }

    /** The given locales, or the job's target locales if none is given; each must be a target locale of the project. */
    List<String> targetLocales(Seed.Project project, Job job, List<String> localeIds) {
        List<String> locales = localeIds == null || localeIds.isEmpty() ? job.targetLocaleIds : localeIds;
        checkTargetLocales(project, locales);
        return locales;
    }

    Job job(String projectUid, String jobUid) {
        Job job = jobs.get(jobUid);
        if (job == null || !job.projectUid.equals(projectUid)) {
            throw new NotFoundErrorException("Job not found: " + jobUid);
        }
        return job;
    }

    /** The live jobs of the project that translate the file into the locale. */
    Stream<Job> liveJobs(String projectUid, String fileUri, String localeId) {
        return jobs.values().stream().filter(job -> job.projectUid.equals(projectUid) && job.status == null
                && job.fileLocales.getOrDefault(fileUri, Collections.emptySet()).contains(localeId));
    }

    Map<String, PlatformFile> files(String projectUid) {
        return files.computeIfAbsent(projectUid, k -> new LinkedHashMap<>());
    }

    PlatformFile file(String projectUid, String fileUri) {
        PlatformFile file = files(projectUid).get(fileUri);
        if (file == null) {
            throw new NotFoundErrorException("File not found: " + fileUri);
        }
        return file;
    }

    /** Translates every file of an authorized job for the job's locales that are not translated yet. */
    void translate(Job job) {
        if (!job.authorized || job.status != null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : job.fileLocales.entrySet()) {
            PlatformFile file = files(job.projectUid).get(entry.getKey());
            if (file != null && file.batchUid == null) {
                for (String localeId : entry.getValue()) {
                    file.translations.computeIfAbsent(localeId, l -> new Translation(PseudoTranslator.translate(file.content, l), new Date()));
                }
            }
        }
    }

    /** Publishes the file's translations again (as after an edit on the platform): their publish date becomes now. */
    public synchronized void publish(String projectUid, String fileUri) {
        PlatformFile file = files(projectUid).get(fileUri);
        if (file != null) {
            file.translations.replaceAll((locale, t) -> new Translation(t.content, new Date()));
        }
    }

    /** Asks the connected CMS gateways of the project for the rendered page of a file (visual context). */
    public void requestContext(String projectUid, String fileUri) {
        for (GatewayClientImpl client : gatewayClients) {
            if (client.projectId.equals(projectUid)) {
                client.dispatch(new GetHtmlCommand(fileUri));
            }
        }
    }

    /** Uri to what the project's CMS gateway answered for it: a page's HTML, a resource, or "ERROR [messages]". */
    public synchronized Map<String, String> context(String projectUid) {
        return new LinkedHashMap<>(context.getOrDefault(projectUid, Collections.emptyMap()));
    }

    List<CustomFieldValuePTO> checkCustomFields(Seed.Project project, List<CustomFieldValuePTO> values) {
        if (values == null) {
            return new ArrayList<>();
        }
        List<CustomFieldValuePTO> result = new ArrayList<>();
        for (CustomFieldValuePTO value : values) {
            CustomFieldPTO field = project.customFields.stream().filter(f -> f.getFieldUid().equals(value.getFieldUid())).findFirst()
                    .orElseThrow(() -> new ValidationErrorException("custom.field.unknown", "Unknown custom field " + value.getFieldUid()));
            result.add(new CustomFieldValuePTO(field.getFieldUid(), field.getFieldName(), value.getFieldValue()));
        }
        return result;
    }

    /** Whether the workflow may be used by the session's user in the account (and project, if given). */
    boolean allowed(Seed.Workflow workflow, Session session, String accountUid, String projectUid) {
        return workflow.accountUid.equals(accountUid)
                && (projectUid == null || workflow.projectUids.isEmpty() || workflow.projectUids.contains(projectUid))
                && (workflow.userIdentifiers.isEmpty() || workflow.userIdentifiers.contains(session.userIdentifier));
    }

    /** One page of the items; a limit of 0 or less means all remaining items. */
    static <T> ListResponse<T> page(List<T> items, long offset, int limit) {
        return new ListResponse<>(items.size(), items.stream().skip(offset).limit(limit > 0 ? limit : Integer.MAX_VALUE).collect(Collectors.toList()));
    }

    /** Seed data: the fixed part of the platform. */
    static class Seed {
        List<Account> accounts = new ArrayList<>();
        List<Project> projects = new ArrayList<>();
        List<Credential> credentials = new ArrayList<>();
        List<LanguageGroup> languageGroups = new ArrayList<>();
        List<Workflow> workflows = new ArrayList<>();

        static class Account {
            String uid, name;
        }

        static class Project {
            String uid, name, accountUid, sourceLocaleId;
            List<String> targetLocaleIds = new ArrayList<>();
            List<CustomFieldPTO> customFields = new ArrayList<>();
        }

        static class Credential {
            String userIdentifier, tokenSecret, projectUid;
        }

        static class LanguageGroup {
            String uid, name, accountUid;
            List<String> localeIds = new ArrayList<>();
        }

        /** A workflow translating from the source locale into the target locales. */
        static class Workflow {
            String uid, name, accountUid, sourceLocaleId;
            List<String> targetLocaleIds = new ArrayList<>();
            /** Empty: every project of the account. */
            List<String> projectUids = new ArrayList<>();
            /** Empty: every user. */
            List<String> userIdentifiers = new ArrayList<>();
        }
    }

    static class Job {
        String uid, projectUid, name, description;
        Date dueDate, created = new Date();
        List<String> targetLocaleIds = new ArrayList<>();
        List<CustomFieldValuePTO> customFields = new ArrayList<>();
        /** File uri to the locales the file is translated into within this job. */
        Map<String, Set<String>> fileLocales = new LinkedHashMap<>();
        boolean authorized;
        /** CANCELLED, CLOSED or DELETED once the job is ended; null while the job is live. */
        JobStatus status;
        int pendingAsyncProcesses;

        JobStatus status(Platform platform) {
            if (status != null) {
                return status;
            }
            if (!authorized) {
                return JobStatus.AWAITING_AUTHORIZATION;
            }
            for (Map.Entry<String, Set<String>> entry : fileLocales.entrySet()) {
                PlatformFile file = platform.files(projectUid).get(entry.getKey());
                if (file == null || !file.translations.keySet().containsAll(entry.getValue())) {
                    return JobStatus.IN_PROGRESS;
                }
            }
            return fileLocales.isEmpty() ? JobStatus.IN_PROGRESS : JobStatus.COMPLETED;
        }

        void addFile(String fileUri, Collection<String> localeIds) {
            fileLocales.computeIfAbsent(fileUri, k -> new LinkedHashSet<>()).addAll(localeIds);
            for (String localeId : localeIds) {
                if (!targetLocaleIds.contains(localeId)) {
                    targetLocaleIds.add(localeId);
                }
            }
        }
    }

    static class Batch {
        String uid, projectUid, jobUid;
        boolean authorize, executed;
        Map<String, List<String>> fileLocales = new LinkedHashMap<>();
    }

    static class PlatformFile {
        String uri, fileType;
        byte[] content;
        Date created = new Date(), lastUploaded = new Date();
        /** Hashcode to text of the file's translatable strings. */
        Map<String, String> strings = new LinkedHashMap<>();
        /** Set while the file sits in a batch that is not executed yet: the file is being ingested. */
        String batchUid;
        Map<String, Translation> translations = new LinkedHashMap<>();
    }

    static class Translation {
        final byte[] content;
        final Date publishDate;

        Translation(byte[] content, Date publishDate) {
            this.content = content;
            this.publishDate = publishDate;
        }
    }

    static class MtFile {
        String accountUid, mtUid;
        byte[] content;
        List<String> targetLocaleIds = new ArrayList<>();
        com.dalverix.api.filetranslations.v2.pto.mt.MtState state;
    }
}
