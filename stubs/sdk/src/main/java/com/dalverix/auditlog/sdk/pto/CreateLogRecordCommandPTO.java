/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.auditlog.sdk.pto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.List;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLogRecordCommandPTO {
    private Instant actionTime;
    private String envId;
    private String actionType;
    private String description;
    private List<String> targetLocaleIds;
    private boolean translationJobAuthorize;
    private Instant translationJobDueDate;
    private String translationJobName;
    private String translationJobUid;
    private String clientUserId;
    private String sourceLocaleId;
    private Map<String, Object> clientData;
    private String fileUri;
}
