/**
 * Stand-in for Granite's TaskManager (inbox tasks): createTask stores the task as a node under
 * /var/taskmanagement/tasks with its name, description, type, assignee, content path and action names.
 */
package com.dalverix.aem.host;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskAction;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;
import com.adobe.granite.taskmanagement.TaskManagerFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;

public class HostTaskManager {

    private static final String ROOT = "/var/taskmanagement/tasks";

    private final ResourceResolver resolver;

    public HostTaskManager(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    public static TaskManager create(ResourceResolver resolver) {
        return StandIn.of(TaskManager.class, new HostTaskManager(resolver));
    }

    /** A task or task action being built: its properties. */
    public static class Props {
        /**
         * Only name, description, content path, assignee and actions can be set and only name and
         * id read, while Granite's Task interface declares many more accessors, such as getStatus
         * and setProperty.
         */
        final Map<String, Object> props = new LinkedHashMap<>();

        public void setName(String v) {
            props.put("name", v);
        }

        public String getName() {
            return (String) props.get("name");
        }

        public void setDescription(String v) {
            props.put("description", v);
        }

        public void setContentPath(String v) {
            props.put("contentPath", v);
        }

        public void setCurrentAssignee(String v) {
            props.put("assignee", v);
        }

        public String getId() {
            return (String) props.get("id");
        }

        public void setActions(List<TaskAction> actions) {
            props.put("actionNames", actions.stream().map(TaskAction::getActionID).toArray(String[]::new));
        }
    }

    public TaskManagerFactory getTaskManagerFactory() {
        return StandIn.of(TaskManagerFactory.class, new Object() {
            public Task newTask(String type) {
                Props task = new Props();
                task.props.put("taskTypeName", type);
                return StandIn.of(Task.class, task);
            }

            public TaskAction newTaskAction(String name) {
                return StandIn.of(TaskAction.class, new Object() {
                    public String getActionID() {
                        return name;
                    }
                });
            }
        });
    }

    public Task createTask(Task task) throws TaskManagerException {
        Props props = (Props) StandIn.target(task);
        String id = UUID.randomUUID().toString();
        props.props.put("id", id);
        props.props.put("jcr:primaryType", "nt:unstructured");
        try {
            resolver.create(ResourceUtil.getOrCreateResource(resolver, ROOT, "sling:Folder", "sling:Folder", false), id, props.props);
            resolver.commit();
        } catch (PersistenceException e) {
            throw new TaskManagerException("Could not store the task", e);
        }
        return task;
    }
}
