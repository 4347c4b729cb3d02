/*
 * Turns a translation request into one project-level audit log record and sends it. The record
 * builder is seeded with the current time and the local host name. It is then filled from the
 * request and a small sorted map of client data, and posted under the stored project uid. Send
 * errors are logged, not thrown.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.auditlog;

import ch.qos.logback.core.util.ContextUtil;

import com.dalverix.aem.connector.automation.impl.TranslationRequest;
import com.dalverix.aem.connector.core.impl.integration.platform.AuditLogClient;
import com.dalverix.auditlog.sdk.AuditLogApi;
import com.dalverix.auditlog.sdk.pto.CreateLogRecordCommandPTO;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogClientImpl implements AuditLogClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogClientImpl.class);

    private final AuditLogApi auditLogApi;
    private final String projectUid;

    AuditLogClientImpl(AuditLogApi auditLogApi, String projectUid) {
        this.auditLogApi = auditLogApi;
        this.projectUid = projectUid;
    }

    @Override
    public void logStartDalverixWorkflow(TranslationRequest translationRequest) {
        // A TreeMap keeps the client data keys in alphabetical order.
        Map<String, Object> customData = new TreeMap<>();
        customData.put("isDeep", translationRequest.isDeep());
        customData.put("forceResubmit", translationRequest.isForceResubmission());
        // A null excluded-path array counts as 0; an array of three paths gives 3.
        customData.put("excludedPathCount", translationRequest.getExcludedPaths() == null ? 0 : translationRequest.getExcludedPaths().length);

        // Requires non-null target locale codes and at least one path. Only the first path is
        // recorded as the file uri, and an empty paths array throws before anything is sent.
        CreateLogRecordCommandPTO logRecordCommandPTO = getCreateLogRecordCommandBuilder()
                .actionType(ActionTypes.START_DALVERIX_WORKFLOW.name())
                .description("Dalverix workflow is started.")
                .targetLocaleIds(Arrays.stream(translationRequest.getTargetLocaleCodes()).collect(Collectors.toList()))
                .translationJobAuthorize(translationRequest.isAuthJob())
                .translationJobDueDate(translationRequest.getDueDate() == null ? null : translationRequest.getDueDate().toInstant())
                .translationJobName(translationRequest.getJobName())
                .translationJobUid(translationRequest.getJobUid())
                .clientUserId(translationRequest.getUserId())
                .sourceLocaleId(translationRequest.getSourceLocaleCode())
                .clientData(customData)
                .fileUri(translationRequest.getPaths()[0])
                .build();
        sendProjectLevelLog(logRecordCommandPTO);
    }

    private CreateLogRecordCommandPTO.CreateLogRecordCommandPTOBuilder getCreateLogRecordCommandBuilder() {
        return CreateLogRecordCommandPTO.builder()
                .actionTime(Instant.now())
                .envId(getHostName());
    }

    private void sendProjectLevelLog(CreateLogRecordCommandPTO commandPTO) {
        try {
            // Target locale ids are joined with ", ", so de-DE and fr-FR are logged as "de-DE,
            // fr-FR".
            LOGGER.debug("Sending audit log message for actionType=\"{}\", targetLocaleIds=\"{}\".",
                    commandPTO.getActionType(),
                    String.join(", ", commandPTO.getTargetLocaleIds())
            );
            auditLogApi.createProjectLevelLogRecord(projectUid, commandPTO);
        } catch (Exception e) {
            LOGGER.error("Failed to send audit log message, actionType=\"{}\".",
                    commandPTO.getActionType(),
                    e);
        }
    }

    private String getHostName() {
        try {
            return ContextUtil.getLocalHostName();
        } catch (UnknownHostException | SocketException | SecurityException e) {
            // The fallback keeps envId non-null: "unknown" followed by this object's hash code,
            // for example "unknown12345" for hash code 12345.
            return "unknown" + this.hashCode();
        }
    }
}
