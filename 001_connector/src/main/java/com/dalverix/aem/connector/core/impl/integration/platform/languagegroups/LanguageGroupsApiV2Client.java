/*
 * Implements language group listing over the generated LanguageGroupsApi by paging with offset and
 * limit. Each request asks for PAGE_SIZE items, and the offset advances by however many items came
 * back. Paging stops when the offset reaches the reported total or a page comes back null or
 * empty. REST runtime errors are rethrown as DalverixException with the account UID and every
 * error's key and message. close passes through to the wrapped API.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.languagegroups;

import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.LanguageGroupsApiClient;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.response.ListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.dalverix.api.internal.languagegroups.v2.LanguageGroupsApi;
import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupListCommandPTO;
import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupPTO;

/**
 * Callout for the Dalverix Language Groups API
 */
class LanguageGroupsApiV2Client implements LanguageGroupsApiClient {

    /**
     * This is the limit sent with every page request.
     */
    static final int PAGE_SIZE = 100;

    private final LanguageGroupsApi languageGroupsApi;

    LanguageGroupsApiV2Client(final LanguageGroupsApi languageGroupsApi) {
        // A null API fails here with NullPointerException instead of on the first call.
        this.languageGroupsApi = Objects.requireNonNull(languageGroupsApi);
    }

    @Override
    public List<LanguageGroupPTO> listLanguageGroups(final String accountUid) throws DalverixException {
        final List<LanguageGroupPTO> groups = new ArrayList<>();
        try {
            long offset = 0;
            ListResponse<LanguageGroupPTO> page;
            do {
                final LanguageGroupListCommandPTO command = LanguageGroupListCommandPTO.builder()
                        .limit(PAGE_SIZE)
                        .offset(offset)
                        .build();
                page = languageGroupsApi.listLanguageGroups(accountUid, command);
                final List<LanguageGroupPTO> items = page.getItems();
                // Stopping on an empty page avoids an endless loop, because the offset would not
                // advance even when totalCount still claims more items.
                if (items == null || items.isEmpty()) {
                    return groups;
                }
                groups.addAll(items);
                // The offset advances by the count actually returned, so a short page causes no
                // gap. With a total of 250, the requests use offsets 0, 100 and 200, and the loop
                // ends at 250.
                offset += items.size();
            } while (offset < page.getTotalCount());
            return groups;
        } catch (RestApiRuntimeException e) {
            // The message is the account UID followed by comma-separated key:message pairs, and
            // the original exception is kept as the cause.
            throw new DalverixException(String.format("Failed to load language groups for account %s: %s", accountUid,
                    String.join(", ", mapErrorsToStrings(e.getErrors()))), e);
        }
    }

    @Override
    public void close() throws Exception {
        languageGroupsApi.close();
    }

    private List<String> mapErrorsToStrings(final List<com.dalverix.api.v2.response.Error> errors) {
        return errors.stream().map(error -> error.getKey() + ":" + error.getMessage()).collect(Collectors.toList());
    }
}
