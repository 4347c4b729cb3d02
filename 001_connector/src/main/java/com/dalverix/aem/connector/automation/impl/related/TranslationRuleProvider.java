/*
 * Loads the rules file once in initialize and afterwards answers every query from two in-memory
 * lists. Of the root's direct children, each node element is expanded by addNodeRule into a
 * pre-order list, and each assetNode element becomes an AssetNodeRule. canTranslateNode relies on
 * that order so that nested rules override their parents. getAssetNodeFileRules filters the asset
 * rules by resource type.
 */
package com.dalverix.aem.connector.automation.impl.related;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Rules of the host's translation rules file (translation_rules.xml): {@code <node>} rules with
 * {@code <property>} entries and {@code <filter>} exclusions, nested nodes taking the inheritable
 * rules of their parent, and {@code <assetNode>} entries naming the attribute that references an asset.
 */
public class TranslationRuleProvider {

    /** Node rules in document order, parents before their nested rules. */
    private final List<NodeRule> nodeRules = new ArrayList<>();
    private final List<AssetNodeRule> assetNodeRules = new ArrayList<>();

    /**
     * The only way to get an instance is through initialize.
     */
    private TranslationRuleProvider() {
    }

    public static TranslationRuleProvider initialize(ResourceResolver resourceResolver) throws RelatedAssetsException {
        // Whether the location, the resource or the stream is missing, the result is the same
        // exception, with no cause attached.
        String location = RelatedAssetUtils.getTranslationRulesFileLocation(resourceResolver);
        Resource rulesFile = location == null ? null : resourceResolver.getResource(location);
        InputStream stream = rulesFile == null ? null : rulesFile.adaptTo(InputStream.class);
        if (stream == null) {
            throw new RelatedAssetsException("Couldn't find translation rules file");
        }
        try (InputStream in = stream) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These two features stop the parser from loading external general and parameter
            // entities named in the file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
            TranslationRuleProvider provider = new TranslationRuleProvider();
            for (Element child : children(root)) {
                if ("node".equals(child.getNodeName())) {
                    provider.addNodeRule(child, null);
                } else if ("assetNode".equals(child.getNodeName())) {
                    provider.assetNodeRules.add(new AssetNodeRule(attribute(child, "resourceType"), attribute(child, "assetReferenceAttribute")));
                }
            }
            return provider;
        } catch (Exception e) {
            throw new RelatedAssetsException(String.format("Couldn't read translation rules file=\"%s\"", location), e);
        }
    }

    private void addNodeRule(Element element, NodeRule parent) {
        // The path is the element's own, or else the parent's. A top-level node without a path
        // gets null, which matches every path. resourceType and pathContains are never taken from
        // the parent.
        NodeRule rule = new NodeRule(
                attribute(element, "path") != null || parent == null ? attribute(element, "path") : parent.getStrNodePath(),
                attribute(element, "resourceType"), attribute(element, "pathContains"));
        rule.copyRules(parent);
        // Each rule is added before its nested rules, which produces the pre-order list.
        nodeRules.add(rule);
        for (Element child : children(element)) {
            if ("property".equals(child.getNodeName())) {
                // inherit and translate are true unless the attribute is exactly "false".
                // updateDestinationLanguage is true only when it is exactly "true".
                rule.processProperty(attribute(child, "name"), !"false".equals(attribute(child, "inherit")),
                        !"false".equals(attribute(child, "translate")), "true".equals(attribute(child, "updateDestinationLanguage")));
            } else if ("filter".equals(child.getNodeName())) {
                // Every element inside filter becomes a filter, whatever its name.
                for (Element filter : children(child)) {
                    rule.addFilterNode(attribute(filter, "pathContains"), attribute(filter, "containsProperty"),
                            attribute(filter, "propertyValue"), "true".equals(attribute(filter, "isDeep")));
                }
            }
        }
        // A second pass runs after all properties and filters are processed, so a nested rule
        // copies its parent's full rule set even when properties follow it in the file.
        for (Element child : children(element)) {
            if ("node".equals(child.getNodeName())) {
                addNodeRule(child, rule);
            }
        }
    }

    /**
     * Asset rules of a component resource type.
     */
    public List<AssetNodeRule> getAssetNodeFileRules(String resourceType) {
        return assetNodeRules.stream()
                .filter(rule -> StringUtils.equals(rule.getStrResourceType(), resourceType))
                .collect(Collectors.toList());
    }

    /**
     * A node can be translated when a node rule covers it (the most specific one: last matching in
     * document order) and none of that rule's filters excludes it.
     */
    public boolean canTranslateNode(TranslatableNode node) throws RepositoryException {
        String path = node.getPath();
        // For a page with a jcr:content child, the resource type of that child decides.
        String resourceType = node.isPageNode() && node.getNode().hasNode(TranslatableNode.JCR_CONTENT)
                ? node.getNode(TranslatableNode.JCR_CONTENT).getNodeResourceType() : node.getNodeResourceType();
        NodeRule match = null;
        for (NodeRule rule : nodeRules) {
            // A path rule covers the path itself and its descendants. Adding "/" keeps
            // "/content/a" from covering "/content/ab". Any condition left null matches.
            if ((rule.getStrNodePath() == null || path.equals(rule.getStrNodePath()) || path.startsWith(rule.getStrNodePath() + "/"))
                    && (rule.getStrResourceType() == null || rule.getStrResourceType().equals(resourceType))
                    && (rule.getStrNodePathContains() == null || path.contains(rule.getStrNodePathContains()))) {
                // Later matches replace earlier ones. With "/content" and a nested
                // "/content/site", the node "/content/site/en" ends with the nested rule.
                match = rule;
            }
        }
        return match != null && match.isValidBasedOnFilters(node);
    }

    private static String attribute(Element element, String name) {
        // getAttribute returns an empty string for a missing attribute, so this check keeps absent
        // (null) apart from empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static List<Element> children(Element element) {
        List<Element> result = new ArrayList<>();
        // Keeps only element children, in document order, skipping text and comment nodes.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result.add((Element) child);
            }
        }
        return result;
    }
}
