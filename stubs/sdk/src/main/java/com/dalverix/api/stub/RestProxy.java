/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.v2.client.exception.client.NotFoundErrorException;
import com.dalverix.jobs.facade.sdk.pto.JobStatus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a JAX-RS annotated API interface: each call becomes HTTP method + path + JSON body, routed
 * to the in-memory platform, and the JSON answer is read back into the method's return type.
 */
public final class RestProxy {
    private static final Gson GSON = new Gson();
    private static final Pattern FIND_JOBS_BY_CONTENT = Pattern.compile("POST /jobs-admin-api/v3/projects/([^/]+)/find-jobs-by-content");
    private static final Pattern CHECK_STATUS = Pattern.compile("GET /jobs-admin-api/v3/projects/([^/]+)/jobs/([^/]+)/check-status");

    private RestProxy() {
    }

    public static <T> T create(Class<T> api, Session session) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return api.getSimpleName() + "@platform";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "close":
                    return null;
                default:
                    JsonElement answer = route(session, request(api, method, args), body(method, args));
                    return method.getReturnType() == void.class ? null : GSON.fromJson(answer, method.getGenericReturnType());
            }
        }));
    }

    /** "METHOD /path" with the path parameters filled in. */
    private static String request(Class<?> api, Method method, Object[] args) {
        String httpMethod = null;
        for (Annotation annotation : method.getAnnotations()) {
            HttpMethod meta = annotation.annotationType().getAnnotation(HttpMethod.class);
            httpMethod = meta != null ? meta.value() : httpMethod;
        }
        String path = (api.isAnnotationPresent(Path.class) ? api.getAnnotation(Path.class).value() : "")
                + (method.isAnnotationPresent(Path.class) ? method.getAnnotation(Path.class).value() : "");
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < parameterAnnotations.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof PathParam) {
                    path = path.replace("{" + ((PathParam) annotation).value() + "}", String.valueOf(args[i]));
                }
            }
        }
        return httpMethod + " " + path;
    }

    private static JsonElement body(Method method, Object[] args) {
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < parameterAnnotations.length; i++) {
            if (parameterAnnotations[i].length == 0) {
                return GSON.toJsonTree(args[i]);
            }
        }
        return null;
    }

    private static JsonElement route(Session session, String request, JsonElement body) {
        Platform platform = session.platform;
        Matcher matcher;
        synchronized (platform) {
            if ((matcher = FIND_JOBS_BY_CONTENT.matcher(request)).matches()) {
                platform.project(session, matcher.group(1));
                Set<String> hashcodes = new HashSet<>();
                body.getAsJsonObject().getAsJsonArray("hashcodes").forEach(h -> hashcodes.add(h.getAsString()));
                return findJobsByContent(platform, matcher.group(1), hashcodes);
            }
            if ((matcher = CHECK_STATUS.matcher(request)).matches()) {
                platform.project(session, matcher.group(1));
                platform.translate(platform.job(matcher.group(1), matcher.group(2)));
                return new JsonObject();
            }
        }
        // Only the find-jobs-by-content and check-status requests are answered, and any other
        // request throws NotFoundErrorException. In this stub that is unlike a JAX-RS client
        // proxy, which sends every annotated call over HTTP and leaves the server to decide
        // whether the endpoint exists.
        throw new NotFoundErrorException("No endpoint for " + request);
    }

    /** Jobs holding the strings, per locale: live jobs as current, completed or closed ones as closed. */
    private static JsonObject findJobsByContent(Platform platform, String projectUid, Set<String> hashcodes) {
        JsonArray current = new JsonArray();
        JsonArray closed = new JsonArray();
        for (Platform.Job job : platform.jobs.values()) {
            JobStatus status = job.status(platform);
            if (!job.projectUid.equals(projectUid) || status == JobStatus.CANCELLED || status == JobStatus.DELETED) {
                continue;
            }
            for (String localeId : job.targetLocaleIds) {
                List<String> found = new ArrayList<>();
                for (Map.Entry<String, Set<String>> entry : job.fileLocales.entrySet()) {
                    Platform.PlatformFile file = platform.files(projectUid).get(entry.getKey());
                    if (file != null && entry.getValue().contains(localeId)) {
                        file.strings.keySet().stream().filter(hashcodes::contains).forEach(found::add);
                    }
                }
                if (found.isEmpty()) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("translationJobUid", job.uid);
                item.addProperty("targetLocaleId", localeId);
                item.add("hashcodes", GSON.toJsonTree(found));
                if (status == JobStatus.COMPLETED || status == JobStatus.CLOSED) {
                    closed.add(item);
                } else {
                    item.addProperty("jobName", job.name);
                    item.addProperty("description", job.description);
                    item.addProperty("dueDate", job.dueDate == null ? null : job.dueDate.toInstant().toString());
                    current.add(item);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("currentTranslationJobs", current);
        answer.add("closedJobs", closed);
        return answer;
    }
}
