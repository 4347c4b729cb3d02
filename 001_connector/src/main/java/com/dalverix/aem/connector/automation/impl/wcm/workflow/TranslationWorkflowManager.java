/*
 * Finds the AEM workflow instances tied to a project folder and turns each into a
 * TranslationWorkflow. A JCR-SQL2 query over /var/workflow/instances matches nt:unstructured nodes
 * whose projectFolderPath equals the given path, and the parent of each match is kept only when it
 * is a cq:Workflow node. Model id, start time and status come from that instance node, and failure
 * details come from the metaData nodes of its work items through fillWorkItemsIssues. Repository
 * errors are logged, not thrown, so callers then receive the workflows gathered so far.
 */
package com.dalverix.aem.connector.automation.impl.wcm.workflow;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(TranslationWorkflowManager.class)
public class TranslationWorkflowManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationWorkflowManager.class);
    public static final String WORKFLOW_INSTANCES_ROOT = "/var/workflow/instances";
    public static final String WORKFLOW_METADATA_QUERY = "SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE('%s') and s.projectFolderPath='%s'";
    public static final String CQ_WORKFLOW_NODE_TYPE = "cq:Workflow";
    public static final String MODEL_ID_PROPERTY_NAME = "modelId";
    public static final String START_TIME_PROPERTY_NAME = "startTime";
    public static final String STATUS_PROPERTY_NAME = "status";
    public static final String WORK_ITEMS_NODE_NAME = "workItems";
    public static final String META_DATA_NODE_NAME = "metaData";
    public static final String FAILED_NODE_TITLE_PROPERTY_NAME = "failedNodeTitle";
    public static final String FAILURE_MESSAGE_PROPERTY_NAME = "failureMessage";
    public static final String FAILURE_STACK_PROPERTY_NAME = "failureStack";

    public List<TranslationWorkflow> getAEMTranslationWorkflows(String projectPath, ResourceResolver resourceResolver) {
        List<TranslationWorkflow> wfs = new ArrayList<>();

        try {
            Session session = resourceResolver.adaptTo(Session.class);

            // The root is inserted as is and the path is escaped first; a null path is formatted
            // as the text null by String.format.
            String queryString = String.format(WORKFLOW_METADATA_QUERY, WORKFLOW_INSTANCES_ROOT, escapeLiteral(projectPath));
            Query query = session.getWorkspace().getQueryManager().createQuery(queryString, "JCR-SQL2");
            NodeIterator nodes = query.execute().getNodes();
            while (nodes != null && nodes.hasNext()) {
                Node metadataNode = nodes.nextNode();
                Node workflowInstanceNode = metadataNode.getParent();
                // Only metadata nodes whose direct parent is a workflow instance count; other
                // matches under the root are skipped.
                if (!workflowInstanceNode.isNodeType(CQ_WORKFLOW_NODE_TYPE)) {
                    continue;
                }
                TranslationWorkflow.TranslationWorkflowBuilder wf = TranslationWorkflow.builder()
                        .path(workflowInstanceNode.getPath());
                try {
                    // Properties are read in order, so if one is missing the later ones stay null;
                    // the instance is still added, with its path and whatever was read.
                    wf.modelId(workflowInstanceNode.getProperty(MODEL_ID_PROPERTY_NAME).getString())
                            .startTime(workflowInstanceNode.getProperty(START_TIME_PROPERTY_NAME).getDate())
                            .status(workflowInstanceNode.getProperty(STATUS_PROPERTY_NAME).getString());
                } catch (PathNotFoundException e) {
                    LOGGER.error("Couldn't find a property at workflow instance path=\"{}\"", workflowInstanceNode.getPath());
                }

                fillWorkItemsIssues(workflowInstanceNode, wf);

                wfs.add(wf.build());
            }
        } catch (RepositoryException e) {
            LOGGER.error("Couldn't read AEM workflow instances info");
        }

        return wfs;
    }

    // Doubles single quotes so the value stays inside its JCR-SQL2 string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Every work item with a metaData child writes into the same builder, so when several hold
     * failure details the last one visited wins; items without metaData leave earlier values
     * untouched.
     */
    private void fillWorkItemsIssues(Node workflowInstanceNode, TranslationWorkflow.TranslationWorkflowBuilder wf) throws RepositoryException {
        Node workItemsNode = workflowInstanceNode.hasNode(WORK_ITEMS_NODE_NAME) ? workflowInstanceNode.getNode(WORK_ITEMS_NODE_NAME) : null;
        if (workItemsNode == null) {
            return;
        }
        NodeIterator itemsIterator = workItemsNode.getNodes();
        while (itemsIterator != null && itemsIterator.hasNext()) {
            Node item = itemsIterator.nextNode();
            Node itemMetadata = item.hasNode(META_DATA_NODE_NAME) ? item.getNode(META_DATA_NODE_NAME) : null;
            if (itemMetadata == null) {
                continue;
            }
            try {
                // Read in this order: a missing failedNodeTitle leaves all three unchanged for
                // this item, while a missing failureStack still keeps the title and message just
                // set.
                wf.failedNodeTitle(itemMetadata.getProperty(FAILED_NODE_TITLE_PROPERTY_NAME).getString());
                wf.failureMessage(itemMetadata.getProperty(FAILURE_MESSAGE_PROPERTY_NAME).getString());
                wf.failureStack(itemMetadata.getProperty(FAILURE_STACK_PROPERTY_NAME).getString());
            } catch (PathNotFoundException e) {
                LOGGER.error("Couldn't find a property at workItem metadata path=\"{}\"", itemMetadata.getPath());
            }
        }
    }

}
