/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api.v2.client;

import javax.ws.rs.client.ClientRequestFilter;
import java.util.ArrayList;
import java.util.List;

/** Per-client settings: the request filters applied to every call. */
public class ClientConfiguration {
    private final List<ClientRequestFilter> filters = new ArrayList<>();

    public static ClientConfiguration create(List<? extends ClientRequestFilter> filters) {
        ClientConfiguration configuration = new ClientConfiguration();
        if (filters != null) {
            configuration.filters.addAll(filters);
        }
        return configuration;
    }

    public List<ClientRequestFilter> getFilters() {
        return filters;
    }
}
