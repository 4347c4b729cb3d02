/*
 * Delivers a notification as an inbox task. The message is logged first; then a Notification task
 * is created with one Approve action, the given title, message and content path, assigned to the
 * workflow process service user. Any failure is logged and swallowed, so callers never receive an
 * exception from this method.
 */
package com.dalverix.aem.connector.core.impl.integration.platform;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskAction;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerFactory;

import java.util.Collections;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class InboxNotificationServiceImpl implements InboxNotificationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InboxNotificationServiceImpl.class);
    private static final String NOTIFICATION_TASK_TYPE = "Notification";
    private static final String TASK_ACTION = "Approve";
    private static final String CURRENT_ASSIGNEE = "workflow-process-service";

    @Override
    public void sendNotification(ResourceResolver resourceResolver, String title, String message, String contentPath) {
        // The notification is logged at info level before the task is attempted, so it stays
        // visible in the log even if creating the task fails.
        LOGGER.info(title + ". " + message + ". Source path: " + contentPath);
        try {
            // If the resolver cannot adapt to TaskManager, adaptTo returns null and the resulting
            // NullPointerException is caught below.
            TaskManager taskManager = resourceResolver.adaptTo(TaskManager.class);
            TaskManagerFactory taskManagerFactory = taskManager.getTaskManagerFactory();
            Task newTask = taskManagerFactory.newTask(NOTIFICATION_TASK_TYPE);
            newTask.setName(title);

            TaskAction newTaskAction = taskManager.getTaskManagerFactory().newTaskAction(TASK_ACTION);
            newTask.setActions(Collections.singletonList(newTaskAction));
            newTask.setContentPath(contentPath);
            newTask.setCurrentAssignee(CURRENT_ASSIGNEE);
            newTask.setDescription(message);
            taskManager.createTask(newTask);
        } catch (Exception e) {
            LOGGER.error("Unable to send Task notificaiton {}", e);
        }
    }
}
