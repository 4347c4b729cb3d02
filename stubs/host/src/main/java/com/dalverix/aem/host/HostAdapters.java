/**
 * Stand-in for the AEM adapter factories AEM Mocks lacks: a ResourceResolver adapts to the JCR UserManager, TaskManager,
 * LaunchManager, LiveRelationshipManager, MachineTranslationUtil and WorkflowSession; a translation integration config
 * page adapts to MachineTranslationCloudConfig. Register it with {@link #ADAPTABLES} and {@link #ADAPTERS}.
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
        MachineTranslationCloudConfig.class.getName()};

    private final WorkflowEngine workflows;

    public HostAdapters(WorkflowEngine workflows) {
        this.workflows = workflows;
    }

    @Override
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        if (adaptable instanceof Resource) {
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
}
