/*
 * Workflow step that creates a job through a JobApiClient and records its uid on the workflow. It
 * builds a title from the titles of the source resources, picks an explicit or generated job name,
 * and maps each target locale through the cloud config's language mapping. It then creates the job
 * and puts the returned uid into the workflow data metadata under "jobUid". The client factory is
 * an injected OSGi reference that the bind and unbind methods set and clear.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.JobApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.jobs.JobUtil;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class CreateJobProcess extends ContextAwareWorkflowProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateJobProcess.class);

    @Reference
    private JobApiClientFactory clientFactory;

    @Override
    public void executeInternal(final WorkItem workItem, final WorkflowSession workflowSession, final MetaDataMap metaDataMap)
            throws WorkflowException {
        DalverixCloudConfig config = getDalverixCloudConfig(workItem, workflowSession);
        JobWorkflowParameters parameters = new JobWorkflowParameters(workItem);
        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        // Each source path is resolved through the session's ResourceResolver and its payload
        // title is taken, then the titles are joined with ";", so two pages titled Home and About
        // give "Home;About".
        String jobTitle = parameters.getSourcePathList().stream().map(resourceResolver::resolve)
                .map(WorkflowUtil::getPayloadTitle).collect(Collectors.joining(";"));
        final String jobUid = createJob(jobTitle, parameters, config);
        // The uid is written to the workflow data metadata rather than the step's own map.
        workItem.getWorkflowData().getMetaDataMap().put("jobUid", jobUid);
    }

    private String createJob(final String jobTitle, final JobWorkflowParameters parameters, final DalverixCloudConfig cloudConfig)
            throws WorkflowException {
        // Try-with-resources closes the client after each call, whether job creation succeeds or
        // fails.
        try (JobApiClient jobApiClient = clientFactory.createClient(cloudConfig)) {
            // orElse evaluates generateJobName even when an explicit name is present; either
            // result is then trimmed.
            String jobName = StringUtils.trim(parameters.getJobName().orElse(JobUtil.generateJobName(jobTitle)));
            Date dueDate = parameters.getJobDueDate().orElse(null);
            // A code whose key is missing from the mapping throws IllegalArgumentException. A key
            // present with a null value passes the containsKey check, so null is added to the
            // list.
            Collection<String> targetLocaleCodes = parameters.getTargetLocaleCodes().stream().map(targetLocaleCode -> {
                String result = cloudConfig.getLanguageMapping().get(targetLocaleCode);
                boolean contains = result != null || cloudConfig.getLanguageMapping().containsKey(targetLocaleCode);
                if (!contains) {
                    throw new IllegalArgumentException("Target locale code " + targetLocaleCode + " does not have a mapping.");
                }
                return result;
            }).collect(Collectors.toList());
            String jobUid = jobApiClient.createJob(jobName, targetLocaleCodes, dueDate, parameters.getCustomFields());
            LOGGER.info("Created a jobName=\"{}\" with jobUid=\"{}\" for locales=\"{}\"", jobName, jobUid, targetLocaleCodes);
            return jobUid;
        } catch (DalverixException e) {
            LOGGER.error("Failed to create a job in Dalverix", e);
            throw new WorkflowException("Could not create Job in Dalverix project", e);
        } catch (Exception e) {
            LOGGER.error("General error on creating a job in Dalverix", e);
            throw new WorkflowException("General error on creating Job in Dalverix project", e);
        }
    }

    protected void bindClientFactory(final JobApiClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * The field is cleared only when the outgoing factory is the one currently held, so a late
     * unbind of an old instance does not drop a newer binding.
     */
    protected void unbindClientFactory(final JobApiClientFactory factory) {
        if (clientFactory == factory) {
            clientFactory = null;
        }
    }

}
