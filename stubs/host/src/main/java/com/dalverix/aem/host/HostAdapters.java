/**
 * Stand-in for the AEM adapter factories AEM Mocks lacks: a ResourceResolver adapts to the JCR UserManager, TaskManager,
 * LaunchManager, LiveRelationshipManager, MachineTranslationUtil and WorkflowSession; a translation integration config
 * page adapts to MachineTranslationCloudConfig; a DAM asset to a Granite Asset whose relations can be listed (both its
 * Asset views adapt, beyond AEM Mocks, to what its resource adapts to, e.g. the JCR node). Register it with {@link #ADAPTABLES} and {@link #ADAPTERS}.
 */
package com.dalverix.aem.host;

import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.translation.core.MachineTranslationUtil;
import com.adobe.granite.workflow.WorkflowSession;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class HostAdapters implements AdapterFactory {

    public static final String[] ADAPTABLES = {ResourceResolver.class.getName(), Resource.class.getName()};
    public static final String[] ADAPTERS = {UserManager.class.getName(), TaskManager.class.getName(), LaunchManager.class.getName(),
        LiveRelationshipManager.class.getName(), MachineTranslationUtil.class.getName(), WorkflowSession.class.getName(),
        MachineTranslationCloudConfig.class.getName(), com.adobe.granite.asset.api.Asset.class.getName(),
        com.day.cq.dam.api.Asset.class.getName()};

    private static final ThreadLocal<Boolean> INNER = new ThreadLocal<>();

    private final WorkflowEngine workflows;

    public HostAdapters(WorkflowEngine workflows) {
        this.workflows = workflows;
    }

    @Override
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        if (adaptable instanceof Resource) {
            if (com.adobe.granite.asset.api.Asset.class.equals(type) || com.day.cq.dam.api.Asset.class.equals(type)) {
                return type.cast(asset((Resource) adaptable, type));
            }
            return MachineTranslationCloudConfig.class.equals(type) ? type.cast(HostMachineTranslationUtil.adapt((Resource) adaptable)) : null;
        }
        ResourceResolver resolver = (ResourceResolver) adaptable;
        Object adapter = null;
        if (UserManager.class.equals(type)) {
            Session session = resolver.adaptTo(Session.class);
            try {
                adapter = session instanceof JackrabbitSession ? ((JackrabbitSession) session).getUserManager() : null;
            } catch (RepositoryException e) {
                adapter = null;
            }
        } else if (TaskManager.class.equals(type)) {
            adapter = HostTaskManager.create(resolver);
        } else if (LaunchManager.class.equals(type)) {
            adapter = HostLaunches.manager(resolver);
        } else if (LiveRelationshipManager.class.equals(type)) {
            adapter = HostLiveRelationshipManager.create();
        } else if (MachineTranslationUtil.class.equals(type)) {
            adapter = HostMachineTranslationUtil.create();
        } else if (WorkflowSession.class.equals(type)) {
            adapter = workflows.session(resolver);
        }
        return type.cast(adapter);
    }

    /**
     * The Granite or DAM asset of the next adapter factory (AEM Mocks'), with relations as AEM keeps them: the members
     * (sling:resource) of jcr:content/related/<name>/sling:members; AEM Mocks does not support listRelations. The
     * factory must be asked before AEM Mocks' one (sling-mock asks the lower service.ranking first).
     */
    private static Object asset(Resource resource, Class<?> type) {
        if (INNER.get() != null) {
            return null;
        }
        Object asset;
        INNER.set(true);
        try {
            asset = resource.adaptTo(type);
        } finally {
            INNER.remove();
        }
        if (asset == null) {
            return null;
        }
        return java.lang.reflect.Proxy.newProxyInstance(HostAdapters.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
                if ("listRelations".equals(m.getName()) && args != null && args.length == 1) {
                    java.util.List<com.adobe.granite.asset.api.AssetRelation> relations = new java.util.ArrayList<>();
                    Resource members = resource.getChild("jcr:content/related/" + args[0] + "/sling:members");
                    for (Resource member : members == null ? java.util.List.<Resource>of() : members.getChildren()) {
                        Resource target = resource.getResourceResolver().getResource(member.getValueMap().get("sling:resource", ""));
                        if (target != null) {
                            com.adobe.granite.asset.api.Asset related = target.adaptTo(com.adobe.granite.asset.api.Asset.class);
                            relations.add(StandIn.of(com.adobe.granite.asset.api.AssetRelation.class, new Object() {
                                public com.adobe.granite.asset.api.Asset getAsset() {
                                    return related;
                                }
                            }));
                        }
                    }
                    return relations.iterator();
                }
                try {
                    Object result = m.invoke(asset, args); // AEM Mocks' wrapper adapts to no JCR node: the resource does
                    return result == null && "adaptTo".equals(m.getName()) ? resource.adaptTo((Class<?>) args[0]) : result;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }
}
