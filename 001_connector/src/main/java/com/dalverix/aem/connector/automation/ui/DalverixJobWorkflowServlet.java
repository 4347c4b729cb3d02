/*
 * Shared base for the job workflow servlets. getTranslationRequest turns request parameters into a
 * TranslationRequest, prepareMetadata builds the workflow metadata map from it, including custom
 * field values as JSON, and startWorkflow launches a Granite workflow on a JCR path and logs its
 * metadata. A subclass calls them in that order and finishes with logTranslationRequest, which
 * hands the request to the audit log facade. The injected provider, the facade and the static Gson
 * instance are the only state kept between requests.
 */
package com.dalverix.aem.connector.automation.ui;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalverix.aem.connector.automation.impl.ProjectCustomFieldsProvider;
import com.dalverix.aem.connector.automation.impl.TranslationRequest;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.CustomFieldValue;
import com.dalverix.aem.connector.core.impl.integration.platform.auditlog.AuditLogClientFacade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(componentAbstract = true)
public abstract class DalverixJobWorkflowServlet extends DalverixBaseServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixJobWorkflowServlet.class);


    public static final String PAYLOAD_PATH_PARAMETER = "payload";
    public static final String JOB_NAME_PARAMETER = "jobName";
    public static final String JOB_UID_PARAMETER = "jobUid";
    public static final String PROJECT_UID_PARAMETER = "projectUid";
    public static final String TARGET_LOCALE_CODES = "targetLocaleCodes";
    public static final String IS_DEEP = "isDeep";
    /**
     * getTranslationRequest reads this parameter through the literal "excludedPaths", and the page
     * servlet uses the same string as a metadata key.
     */
    public static final String EXCLUDED_PATHS = "excludedPaths";

    /**
     * Workflow model paths for startWorkflow, which throws WorkflowException when no model can be
     * loaded from the given path.
     */
    public static final String WCM_TRANSLATE_MODEL_PATH = "/etc/workflow/models/dalverix/wcm-translate/jcr:content/model";
    public static final String DAM_TRANSLATE_MODEL_PATH = "/etc/workflow/models/dalverix/dam-translate/jcr:content/model";
    public static final String FORM_TRANSLATE_MODEL_PATH = "/etc/workflow/models/dalverix/form-translate/jcr:content/model";

    /**
     * Gson instances are thread-safe, so one shared instance serves all requests. It only
     * serializes the custom field list.
     */
    private static final Gson GSON = new GsonBuilder().create();

    @Reference
    private ProjectCustomFieldsProvider projectCustomFieldsProvider;
    @Reference
    private AuditLogClientFacade auditLogClientFacade;

    /**
     * An empty jobName, jobUid or projectUid becomes null, and jobName is also trimmed. A missing
     * boolean parameter parses as false. A request without a path fails with "No payload provided".
     */
    protected TranslationRequest getTranslationRequest(SlingHttpServletRequest request) throws ServletException {
        // defaultString turns an absent parameter into "", because StringUtils.split(null) returns
        // null and Arrays.stream would then throw.
        String pagePath = StringUtils.defaultString(request.getParameter(PAYLOAD_PATH_PARAMETER));
        // "/content/a.html;;/content/b" gives ["/content/a", "/content/b"]. split skips empty
        // tokens, and substringBefore cuts at the first ".html". An absent parameter, or a payload
        // of ";;" or ".html", gives an empty array, never null.
        String[] paths = Arrays.stream(StringUtils.split(pagePath, ";"))
                .map((String singlePath) -> StringUtils.substringBefore(singlePath, ".html"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList())
                .toArray(new String[0]);
        if (paths.length == 0) {
            throw new ServletException("No payload provided");
        }
        // parseBoolean yields true only for "true" in any letter case, so "1", "yes" or an absent
        // value all give false.
        boolean isDeep = Boolean.parseBoolean(request.getParameter(IS_DEEP));
        // getParameterValues returns null when the parameter is absent, so excludedPaths and
        // targetLocaleCodes may be null in the built request.
        String[] excludedPaths = request.getParameterValues("excludedPaths");
        // Empty becomes null before trimming, so a name made only of spaces ends up as "" rather
        // than null.
        String jobName = StringUtils.trim(StringUtils.defaultIfEmpty(request.getParameter(JOB_NAME_PARAMETER), null));
        String jobUid = StringUtils.defaultIfEmpty(request.getParameter(JOB_UID_PARAMETER), null);
        String[] targetLocaleCodes = request.getParameterValues(TARGET_LOCALE_CODES);
        // An absent, blank or unparsable due date gives null instead of failing the request.
        Date dueDate = parseDate(request.getParameter("jobDueDate"));
        boolean authJob = Boolean.parseBoolean(request.getParameter("authorizeJob"));
        boolean forceResubmission = Boolean.parseBoolean(request.getParameter("forceResubmission"));
        // The user id comes from the request's own resolver, and prepareMetadata stores it as
        // loggedUser.
        String userId = request.getResourceResolver().getUserID();
        String projectUid = StringUtils.defaultIfEmpty(request.getParameter(PROJECT_UID_PARAMETER), null);
        boolean pseudo = Boolean.parseBoolean(request.getParameter("pseudo"));

        return TranslationRequest.builder()
                .projectUid(projectUid)
                .authJob(authJob)
                .dueDate(dueDate)
                .excludedPaths(excludedPaths)
                .forceResubmission(forceResubmission)
                .isDeep(isDeep)
                .jobName(jobName)
                .jobUid(jobUid)
                .paths(paths)
                .targetLocaleCodes(targetLocaleCodes)
                .userId(userId)
                .pseudo(pseudo)
                .build();
    }

    /**
     * The payload type JCR_PATH marks the payload as a repository path. The model is loaded first,
     * so an unknown model path throws before anything is logged or started.
     */
    protected void startWorkflow(ResourceResolver resourceResolver,
                                 String payload,
                                 String workflowModel,
                                 Map<String, Object> metadata) throws WorkflowException {
        WorkflowSession workflowSession = resourceResolver.adaptTo(WorkflowSession.class);
        WorkflowData workflowData = workflowSession.newWorkflowData("JCR_PATH", payload);
        WorkflowModel model = workflowSession.getModel(workflowModel);
        if (model == null) {
            LOGGER.error("Couldn't get workflow model path=\"{}\"", workflowModel);
            throw new WorkflowException(String.format("Couldn't get workflow model path=\"%s\"", workflowModel));
        }
        logStartWorkflow(payload, workflowModel, metadata);
        workflowSession.startWorkflow(model, workflowData, metadata);
    }

    /**
     * Renders each entry as key="value", joined by commas. Arrays go through ArrayUtils.toString,
     * so target locales de and fr print as {de,fr} instead of an array identity string. Entry
     * order follows the HashMap and is not stable.
     */
    private void logStartWorkflow(String payload, String workflowModel, Map<String, Object> metadata) {
        String metadataMapToString = metadata.entrySet().stream()
                .map(entry -> {
                    return (entry.getValue() != null) && entry.getValue().getClass().isArray() ?
                            String.format("%s=\"%s\"", entry.getKey(), ArrayUtils.toString(entry.getValue())) :
                            String.format("%s=\"%s\"", entry.getKey(), entry.getValue());
                })
                .collect(Collectors.joining(", "));
        LOGGER.info("Start workflow \"{}\" payload=\"{}\" with metadata: {}", workflowModel, payload, metadataMapToString);
    }

    protected void logTranslationRequest(TranslationRequest translationRequest, DalverixCloudConfig cloudConfig) {
        auditLogClientFacade.logStartDalverixWorkflow(cloudConfig, translationRequest);
    }

    /**
     * The keys put here are what the workflow steps receive. Null values, such as an absent
     * jobUid, are kept as null entries, which HashMap permits, and subclasses add their own keys
     * to the returned map.
     */
    protected Map<String, Object> prepareMetadata(
            SlingHttpServletRequest request,
            ResourceResolver resourceResolver,
            TranslationRequest translationRequest
    ) throws DalverixException {
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("targetLocaleCodes", translationRequest.getTargetLocaleCodes());
        metadata.put("jobUid", translationRequest.getJobUid());
        metadata.put("jobName", translationRequest.getJobName());
        metadata.put("jobDueDate", translationRequest.getDueDate());
        metadata.put("authorizeJob", translationRequest.isAuthJob());
        metadata.put("forceResubmission", translationRequest.isForceResubmission());
        metadata.put("loggedUser", translationRequest.getUserId());
        metadata.put("projectUid", translationRequest.getProjectUid());
        metadata.put("pseudo", translationRequest.isPseudo());
        // JSON [{targetLocale, workflowUid}] with Dalverix locales, as the steps read it; absent means the project's workflows
        metadata.put("localeWorkflows", request.getParameter("localeWorkflows"));

        // Custom fields are resolved against the first path only, together with the request's
        // project.
        Resource resource = resourceResolver.getResource(translationRequest.getPaths()[0]);
        List<CustomFieldValue> customFields = projectCustomFieldsProvider.getAssignedCustomFields(resource, translationRequest.getProjectUid()).stream()
                .map(field -> {
                    // Each assigned field's value comes from a parameter named uid-<fieldUID>. For
                    // field UID f1, uid-f1=abc is kept, while a missing, empty or whitespace-only
                    // value is dropped by the filter below.
                    String fieldValue = StringUtils.defaultIfEmpty(request.getParameter("uid-" + field.getFieldUID()), null);
                    return new CustomFieldValue(field.getFieldUID(), field.getFieldName(), fieldValue);
                })
                .filter(field -> StringUtils.isNotBlank(field.getFieldValue()))
                .collect(Collectors.toList());

        // Stored as a JSON string, not as a list. When no field has a value, the stored value is
        // "[]".
        metadata.put("customFields", GSON.toJson(customFields));
        return metadata;
    }

    /**
     * The pattern needs milliseconds and an offset such as Z or +02:00. Input without milliseconds
     * fails to parse, is logged as a warning and gives null. A new SimpleDateFormat is built on
     * each call because that class is not thread-safe.
     */
    private static Date parseDate(String dateString) {
        Date parsedDate = null;

        if (StringUtils.isNotBlank(dateString)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                parsedDate = sdf.parse(dateString);
            } catch (ParseException e) {
                LOGGER.warn("Could not parse a date {}:", dateString, e);
            }
        }

        return parsedDate;
    }

    protected void bindProjectCustomFieldsProvider(ProjectCustomFieldsProvider projectCustomFieldsProvider) {
        this.projectCustomFieldsProvider = projectCustomFieldsProvider;
    }

    /**
     * As with the other unbind methods, the field is cleared only if the departing instance is the
     * one that is bound.
     */
    protected void unbindProjectCustomFieldsProvider(ProjectCustomFieldsProvider projectCustomFieldsProvider) {
        if (this.projectCustomFieldsProvider == projectCustomFieldsProvider) {
            this.projectCustomFieldsProvider = null;
        }
    }

    protected void bindAuditLogClientFacade(AuditLogClientFacade auditLogClientFacade) {
        this.auditLogClientFacade = auditLogClientFacade;
    }

    protected void unbindAuditLogClientFacade(AuditLogClientFacade auditLogClientFacade) {
        if (this.auditLogClientFacade == auditLogClientFacade) {
            this.auditLogClientFacade = null;
        }
    }
}
