package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.core.DalverixException;

import java.util.List;

import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupPTO;

/**
 * Client for the Dalverix Language Groups v2 REST API.
 */
public interface LanguageGroupsApiClient extends AutoCloseable {

    /**
     * Lists all language groups defined for the given account. Performs as many
     * paginated calls to the API as needed and returns the groups in the order
     * returned by the service.
     *
     * @param accountUid account identifier the groups are scoped to
     */
    List<LanguageGroupPTO> listLanguageGroups(String accountUid) throws DalverixException;

}
