/*
 * Boots the example host and checks two things: every component its bundles declare is active, and
 * the config info endpoint answers for the English example page with the example project id.
 */
package com.dalverix.aem.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class ExampleHostTest {

    @Test
    void everyComponentOfTheBundlesIsActiveAndServed() throws Exception {
        ExampleHost host = TestHost.host();
        // The emptiness check matters because the next assertion would pass on an empty component
        // list.
        assertFalse(host.components().isEmpty(), "no components found in the bundles");
        // Each inactive component is collected as "name: problem", so a single comparison with an
        // empty list reports every failure at once.
        List<String> inactive = host.components().stream().filter(c -> !c.active)
            .map(c -> c.name + ": " + c.problem).collect(Collectors.toList());
        assertEquals(List.of(), inactive);
        assertTrue(TestHost.get("/services/dalverix/config/info", "path", "/content/dalverix-example/en").body()
            .contains("\"projectId\":\"dx-example\""));
    }
}
