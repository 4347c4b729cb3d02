/**
 * Stand-in for AEM's MSM LiveRelationshipManager: the live copy of a resource is its nearest page (itself or an
 * ancestor) whose jcr:content holds a cq:LiveSyncConfig child with cq:master; an exclusion is stored in cq:excludedPaths.
 */
package com.dalverix.aem.host;

import com.day.cq.wcm.msm.api.LiveCopy;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;

public class HostLiveRelationshipManager {

    public static LiveRelationshipManager create() {
        return StandIn.of(LiveRelationshipManager.class, new HostLiveRelationshipManager());
    }

    public LiveCopy getLiveCopy(Resource resource) {
        for (Resource r = resource; r != null; r = r.getParent()) {
            Resource config = r.getChild("jcr:content/cq:LiveSyncConfig");
            if (config != null && config.getValueMap().containsKey("cq:master")) {
                Resource page = r;
                // Only getPath, getBlueprintPath and addExclusion have bodies on this live copy,
                // while AEM's LiveCopy interface also declares methods such as getRolloutConfigs
                // and isDeep.
                return StandIn.of(LiveCopy.class, new Object() {
                    public String getPath() {
                        return page.getPath();
                    }

                    public String getBlueprintPath() {
                        return config.getValueMap().get("cq:master", String.class);
                    }

                    public void addExclusion(String path) throws PersistenceException {
                        ModifiableValueMap props = config.adaptTo(ModifiableValueMap.class);
                        Set<String> excluded = new LinkedHashSet<>(java.util.Arrays.asList(props.get("cq:excludedPaths", new String[0])));
                        excluded.add(path);
                        props.put("cq:excludedPaths", excluded.toArray(new String[0]));
                        page.getResourceResolver().commit();
                    }
                });
            }
        }
        return null;
    }
}
