/*
 * Wraps a JCR node with a PAGE or ASSET tag so the related-assets search can traverse, compare and
 * store pages and assets in hash sets. The tag is fixed when the wrapper is built and comes from
 * RelatedAssetUtils.isPageNode when not given; child, parent and binary lookups wrap their results
 * the same way. Property reads go to RelatedAssetUtils or straight to the node. The content
 * fragment lookups adapt the returned DAM assets back into wrappers. Equality and hashing combine
 * the path, ignoring case, with the tag, so two wrappers of one path and tag collapse into one set
 * entry.
 */
package com.dalverix.aem.connector.automation.impl.related;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslatableNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(TranslatableNode.class);

    public static final String JCR_PRIMARY_TYPE = "jcr:primaryType";
    public static final String JCR_CONTENT = "jcr:content";

    private final Node node;
    private final TranslatableNodeType type;

    TranslatableNode(Node node, TranslatableNodeType type) {
        this.node = node;
        this.type = type;
    }

    public static TranslatableNode build(Node node, TranslatableNodeType type) {
        return new TranslatableNode(node, type);
    }

    public static TranslatableNode build(Node node) {
        // The type is set once here; getType returns it, while isPageNode asks RelatedAssetUtils
        // again on each call.
        TranslatableNodeType type = RelatedAssetUtils.isPageNode(node) ? TranslatableNodeType.PAGE : TranslatableNodeType.ASSET;

        return new TranslatableNode(node, type);
    }

    public Node getNode() {
        return node;
    }

    public TranslatableNodeType getType() {
        return type;
    }

    public String getNodePrimaryType() {
        return RelatedAssetUtils.getStringAttribute(LOGGER, node, JCR_PRIMARY_TYPE, null);
    }

    public String getPath() throws RepositoryException {
        return node.getPath();
    }

    public Iterable<TranslatableNode> getChildNodes() throws RepositoryException {
        List<Node> nodeList = new ArrayList<>();
        // The cast is needed because the NodeIterator is raw; children are copied out eagerly and
        // each is wrapped with a freshly derived type.
        node.getNodes().forEachRemaining(item -> nodeList.add((Node) item));

        return nodeList.stream().map(TranslatableNode::build).collect(Collectors.toList());
    }

    public boolean isContentFragment() {
        return RelatedAssetUtils.isContentFragment(node);
    }

    public List<TranslatableNode> getContentFragmentAssociatedAssets(ResourceResolver resourceResolver) throws RepositoryException {
        // Each DAM asset is adapted back through TranslationNodeAdapterFactory, which wraps its
        // JCR node with a derived type.
        return RelatedDamAssetUtils.getContentFragmentAssociatedAssets(node, resourceResolver).stream()
                .map(asset -> asset.adaptTo(TranslatableNode.class))
                .collect(Collectors.toList());
    }

    public boolean isPageNode() {
        return RelatedAssetUtils.isPageNode(node);
    }

    public String getNodeResourceType() {
        return RelatedAssetUtils.getNodeResourceType(LOGGER, node, null);
    }

    public String getStringAttribute(String strAttributeName) {
        return RelatedAssetUtils.getStringAttribute(LOGGER, node, strAttributeName, null);
    }

    public TranslatableNode getBinaryNode() throws RepositoryException {
        Node binaryNode = getBinaryNode(node);
        return binaryNode == null ? null : TranslatableNode.build(binaryNode);
    }

    /**
     * Returns the node itself when it is binary. Otherwise returns the first non-null result of
     * searching its children in order, or null when no binary node is found below it.
     */
    private Node getBinaryNode(Node currentNode) throws RepositoryException {
        Node retVal = currentNode;

        // A null argument falls through and comes back as null.
        if ((currentNode != null) && (!RelatedAssetUtils.isBinaryNode(currentNode))) {
            retVal = null;
            NodeIterator nodeIterator = currentNode.getNodes();

            // Children are searched in iterator order, and the loop ends at the first subtree that
            // yields a binary node: for children [a, b], where only a grandchild under b is
            // binary, a returns null and that grandchild is returned.
            do {
                if (!nodeIterator.hasNext()) {
                    return retVal;
                }
                Node childNode = nodeIterator.nextNode();
                retVal = getBinaryNode(childNode);
            } while (retVal == null);
        }

        return retVal;
    }

    /**
     * @param resourceResolver
     * @return content fragment embedded (referenced) assets in the text
     */
    public List<TranslatableNode> getEmbeddedAssets(final ResourceResolver resourceResolver) throws RepositoryException, IOException {
        // The lookup receives the fragment's path and runs through the given resolver.
        return RelatedAssetUtils.getEmbeddedAssets(node.getPath(), resourceResolver).stream()
                .map(asset -> asset.adaptTo(TranslatableNode.class))
                .collect(Collectors.toList());
    }

    public boolean hasProperty(String propName) throws RepositoryException {
        return node.hasProperty(propName);
    }

    public TranslatableNode getParent() throws RepositoryException {
        Node parent = node.getParent();
        if (parent == null) {
            return null;
        }
        return TranslatableNode.build(parent);
    }

    public Property getProperty(String propName) throws RepositoryException {
        return node.getProperty(propName);
    }

    /**
     * Per JCR, Node.getNode throws PathNotFoundException for a missing child, so a missing child
     * raises that exception rather than returning null.
     */
    public TranslatableNode getNode(String name) throws RepositoryException {
        Node node = this.node.getNode(name);
        if (node == null) {
            return null;
        }

        return TranslatableNode.build(node);
    }

    public boolean isNodeOfPrimaryType(String strNodePrimaryType) {
        return RelatedAssetUtils.isNodeOfPrimaryType(node, strNodePrimaryType);
    }

    /**
     * The result is never null: empty when the property is absent or reading fails (logged), one
     * entry for a single value, one per value for a multi-valued property, each converted with
     * getString.
     */
    public List<String> getStringListAttribute(String strAttributeName) {
        ArrayList<String> retVal = new ArrayList<>();
        try {
            if (hasProperty(strAttributeName)) {
                Property property = getProperty(strAttributeName);

                if (property != null) {
                    if (property.isMultiple()) {
                        Value[] values = property.getValues();
                        if (values != null) {
                            for (Value val : values) {
                                retVal.add(val.getString());
                            }
                        }
                    } else {
                        Value value = property.getValue();

                        if (value != null) {
                            retVal.add(value.getString());
                        }
                    }
                }
            }
        } catch (RepositoryException ex) {
            LOGGER.error("Error while fetching string attribute " + strAttributeName, ex);
        }
        return retVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TranslatableNode that = (TranslatableNode) o;

        try {
            // equalsAnyIgnoreCase with one search string works as a case-insensitive equals, so
            // /content/A and /content/a with the same type are equal.
            return StringUtils.equalsAnyIgnoreCase(this.node.getPath(), that.node.getPath()) && (type == that.type);
        } catch (RepositoryException e) {
            LOGGER.error("Couldn't check equality", e);
        }

        // Reached only when a path cannot be read; the wrapped nodes' own equality decides
        // instead.
        return node.equals(that.node);
    }

    @Override
    public int hashCode() {
        try {
            // Lower-casing keeps the hash consistent with the case-insensitive equals; on error
            // the node object is hashed, matching the equals fallback.
            return Objects.hash(StringUtils.lowerCase(node.getPath()), type);
        } catch (RepositoryException e) {
            LOGGER.error("Couldn't calculate hash for JCR Node", e);
            return Objects.hash(node, type);
        }
    }
}
