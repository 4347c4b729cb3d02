package com.dalverix.aem.connector.automation.impl.related;

import java.util.ArrayList;

import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class NodeFilterRule.
 */
final class NodeFilterRule {

    /**  The logger. */
    private static final Logger logger = LoggerFactory.getLogger(NodeFilterRule.class);

    /**  The path contains value. */
    private final String strPathContains;

    /**  The node property name. */
    private final String strContainsProperty;

    /**  The property value value. */
    private final String strPropertyValue;

    /**  Control value for traversing up the node tree. */
    private final boolean bIsDeep;

    /**
     * Instantiates a new node filter rule.
     *
     * @param strPathContains the str path contains
     * @param strContainsProperty the str contains property
     * @param strPropertyValue the str property value
     * @param bIsDeep the b is deep
     */
    NodeFilterRule(String strPathContains, String strContainsProperty, String strPropertyValue, boolean bIsDeep) {
        // An empty strPathContains or strContainsProperty disables that check. bIsDeep makes the
        // property check climb through ancestors.
        this.strPathContains = strPathContains;
        this.strContainsProperty = strContainsProperty;
        this.strPropertyValue = strPropertyValue;
        this.bIsDeep = bIsDeep;
    }

    /**
     * Gets the str path contains.
     *
     * @return the str path contains
     */
    public String getStrPathContains() {
        return strPathContains;
    }

    /**
     * Gets the str property value.
     *
     * @return the str property value
     */
    public String getStrPropertyValue() {
        return strPropertyValue;
    }

    /**
     * Checks if the node should be excluded based on the exclusion filter rules.
     *
     * @param currentNode the current jcr node
     * @return true, if is valid based on filter
     * @throws RepositoryException the repository exception
     */
    public boolean isValidBasedOnFilter(TranslatableNode currentNode) throws RepositoryException {
        // "Valid" means the node is kept. A path match, a matching property value, a null node or
        // any exception makes it false.
        boolean bValid = true;
        boolean bContinue = true;

        if (currentNode != null) {

            String strActualNodePath = currentNode.getPath();

            try {
                // Step 1 - Check the path name contains string value
                if (!StringUtils.isEmpty(strPathContains) && strActualNodePath.contains(strPathContains)) {
                    // A substring match anywhere in the path excludes the node. For example,
                    // "/old" matches "/content/old-site/page".
                    bValid = false;
                }

                if (bValid) {
                    // Step 2 - verify if the node has the excluded property and the excluded property value exists.
                    if (!StringUtils.isEmpty(strContainsProperty)) {

                        // The walk starts at the node itself. With bIsDeep it moves up until an
                        // ancestor excludes the node or no parent is left.
                        TranslatableNode node = currentNode;

                        do {
                            bValid = isNodeFilterPropertyValid(node, strContainsProperty);

                            // If the page node exists verify the content node
                            if (bValid && node.isPageNode()) {
                                // For a page node, the property is also checked on its jcr:content
                                // child.
                                bValid = isNodeFilterPropertyValid(node.getNode(JcrConstants.JCR_CONTENT), strContainsProperty);
                            }

                            // If the node is still valid check if we should keep going on the parent node.
                            if (bIsDeep && bValid) {
                                // Failing to get a parent ends the walk with the node still valid.
                                try {
                                    node = node.getParent();
                                } catch (Exception e) {
                                    // The top node was reached or an invalid node path error was thrown. Break the loop.
                                    node = null;
                                }

                                if (node == null) {
                                    bContinue = false;
                                }
                            } else {
                                bContinue = false;
                            }
                        } while (bContinue);
                    }
                }
            } catch (Exception ex) {
                // Errors while filtering exclude the node instead of propagating.
                logger.error("Error while processing the filter ", ex);
                bValid = false;
            }
        } else {
            bValid = false;
        }

        return bValid;
    }

    /**
     * Copy all parent rules into the child rules.
     *
     * @param childRules the child rules
     * @param parentRules the parent rules
     */
    public static void copyFilters(ArrayList<NodeFilterRule> childRules, ArrayList<NodeFilterRule> parentRules) {

        NodeFilterRule newFilter;

        // A null list or an empty parent list does nothing. Copies are appended without checking
        // for duplicates, so repeated calls add the rules again.
        if (childRules != null && parentRules != null && parentRules.size() > 0) {

            for (NodeFilterRule filterRule : parentRules) {
                // Copy the parent filter and add the new filter to the list.
                newFilter =
                    new NodeFilterRule(
                        filterRule.strPathContains,
                        filterRule.strContainsProperty,
                        filterRule.strPropertyValue,
                        filterRule.bIsDeep);

                childRules.add(newFilter);
            }
        }
    }

    /**
     * Check if the property is valid based on the filter rule.
     *
     * @param node the node
     * @param strContainsProperty the contains property
     * @return true, if is node filter property valid
     * @throws RepositoryException the repository exception
     */
    private boolean isNodeFilterPropertyValid(TranslatableNode node, String strContainsProperty) throws RepositoryException {
        String strValue;
        boolean bValid = true;

        // The node passes if it lacks the property or if the filter has no strPropertyValue. Only
        // an equal value excludes it.
        if (node != null && node.hasProperty(strContainsProperty)) {

            // Step 1 - get the property and value(s)
            Property prop = node.getProperty(strContainsProperty);

            // Step 2 - The node contains the property now check if the property value is equal to the filter property value.
            if (!StringUtils.isEmpty(strPropertyValue)) {

                // Only STRING, LONG, DOUBLE and BOOLEAN are compared. Other types leave strValue
                // empty, which never equals the non-empty strPropertyValue.
                int type = prop.getType();
                strValue = "";

                switch (type) {
                    case PropertyType.STRING:
                        strValue = prop.getString();
                        break;
                    case PropertyType.LONG:
                        strValue = new Long(prop.getLong()).toString();
                        break;
                    case PropertyType.DOUBLE:
                        // Doubles print with a fraction, so a stored 1 becomes "1.0" and a filter
                        // value of "1" does not match it.
                        strValue = new Double(prop.getDouble()).toString();
                        break;
                    case PropertyType.BOOLEAN:
                        strValue = prop.getBoolean() ? "true" : "false";
                        break;
                      default:
                        break;
                }

                // If the property is equal, set to not valid the node need to be excluded from the translation object.
                if (strPropertyValue.equals(strValue)) {
                    bValid = false;
                }
            }
        }

        return bValid;
    }
}
