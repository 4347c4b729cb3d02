/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.languagegroups.v2;

import com.dalverix.api.v2.response.ListResponse;
import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupListCommandPTO;
import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupPTO;

/** Language groups of an account. */
public interface LanguageGroupsApi extends AutoCloseable {
    ListResponse<LanguageGroupPTO> listLanguageGroups(String accountUid, LanguageGroupListCommandPTO command);

    @Override
    void close();
}
