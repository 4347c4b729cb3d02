/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.stub;

import com.dalverix.api.v2.response.ListResponse;
import com.dalverix.auditlog.sdk.AuditLogApi;
import com.dalverix.auditlog.sdk.pto.CreateLogRecordCommandPTO;
import com.dalverix.api.sdk.LibNameVersionHolder;
import net.dalverix.api.internal.languagegroups.v2.LanguageGroupsApi;
import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupListCommandPTO;
import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupPTO;
import net.dalverix.api.internal.workflows.v3.WorkflowsApi;
import net.dalverix.api.internal.workflows.v3.pto.LocalePairsPTO;
import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowFilterCommandPTO;
import net.dalverix.api.internal.workflows.v3.pto.UserWorkflowPTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Account-level seed data (language groups, workflows allowed for the user) and the project audit log. */
public class AccountApisImpl extends ApiBase implements LanguageGroupsApi, WorkflowsApi, AuditLogApi {

    public AccountApisImpl(Session session) {
        super(session);
    }

    @Override
    public ListResponse<LanguageGroupPTO> listLanguageGroups(String accountUid, LanguageGroupListCommandPTO command) {
        return inAccount(accountUid, () -> Platform.page(platform.seed.languageGroups.stream().filter(g -> g.accountUid.equals(accountUid))
                .map(g -> new LanguageGroupPTO(g.uid, g.name, new ArrayList<>(g.localeIds))).collect(Collectors.toList()),
                command.getOffset(), command.getLimit()));
    }

    @Override
    public ListResponse<UserWorkflowPTO> getUserAllowedWorkflows(String accountUid, UserWorkflowFilterCommandPTO filter) {
        return inAccount(accountUid, () -> Platform.page(platform.seed.workflows.stream()
                .filter(w -> platform.allowed(w, session, accountUid, filter.getProjectId()))
                .filter(w -> filter.getWorkflowUids() == null || filter.getWorkflowUids().isEmpty() || filter.getWorkflowUids().contains(w.uid))
                .map(w -> new UserWorkflowPTO(w.uid, w.name,
                        Collections.singletonList(new LocalePairsPTO(w.sourceLocaleId, new ArrayList<>(w.targetLocaleIds)))))
                .collect(Collectors.toList()), 0, 0));
    }

    @Override
    public String createProjectLevelLogRecord(String projectUid, CreateLogRecordCommandPTO command) {
        return inProject(projectUid, project -> {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("uid", Platform.newUid());
            record.put("projectUid", projectUid);
            record.put("userIdentifier", session.userIdentifier);
            record.put("clientLib", LibNameVersionHolder.getClientLibName() + "/" + LibNameVersionHolder.getClientLibVersion());
            record.put("command", command);
            platform.auditLog.add(record);
            return (String) record.get("uid");
        });
    }
}
