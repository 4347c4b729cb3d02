/*
 * Supplies a Resource predicate that tests whether a resource is of a given Sling resource type.
 */
package com.dalverix.aem.connector.automation.impl.wcm.project;

import java.util.function.Predicate;

import org.apache.sling.api.resource.Resource;

class ResourcePredicates {
    private ResourcePredicates() {}

    static Predicate<Resource> hasResourceType(String resourceType) {
        return resource -> resource.isResourceType(resourceType);
    }
}
