/*
 * Collects the pages and DAM assets that must be translated along with one page, following
 * references breadth-first from that page. getRelatedAssets resolves the start path to a
 * TranslatableNode and passes it to addTranslationObjects. In each round that method expands only
 * the nodes first found in the previous round. For each page node it gathers referenced cq:Page
 * nodes through getReferencedPageListFromPage and, when the configuration enables assets,
 * dam:Asset nodes through getAssetListFromPage. Both walks read the names of reference attributes
 * from the TranslationRuleProvider, keyed by each component's resource type. Results are
 * deduplicated through TranslatableNode equality, turned into paths, and the start path is
 * removed.
 */
package com.dalverix.aem.connector.automation.impl.related;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedAssetsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RelatedAssetsManager.class);

    public static final String DAM_ASSET = "dam:Asset";
    public static final String CQ_PAGE = "cq:Page";
    public static final String JCR_CONTENT = "jcr:content";
    /**
     * Caps the rounds in addTranslationObjects: the test cycleCount++ < 20 admits counts 0 to 19,
     * so references are followed through at most 20 rounds.
     */
    private static final int MAX_REFERENCED_TRANSLATION_OBJECTS_DEEP = 20; // For references of references of references...
    /**
     * Caps the levels walked by getPageListFromNodeTraverse below each top-level child of a page;
     * components nested deeper are not searched for page references.
     */
    private static final int MAX_CONTENT_COMPONENTS_DEEP = 20; // Content -> References -> Components -> Children Components

    private final ResourceResolver resourceResolver;
    private final RelatedAssetsConfiguration configuration;
    private final TranslationRuleProvider translationRuleProvider;

    /**
     * All three collaborators are stored as given and used for every lookup; any referenced path
     * this resolver cannot find is skipped without error.
     */
    public RelatedAssetsManager(ResourceResolver resourceResolver, TranslationRuleProvider translationRuleProvider, RelatedAssetsConfiguration configuration) {
        this.resourceResolver = resourceResolver;
        this.translationRuleProvider = translationRuleProvider;
        this.configuration = configuration;
    }

    /**
     * @param languageCopyPath page's path in language copy format
     * @return related assets (by convention language copy path)
     */
    public List<String> getRelatedAssets(String languageCopyPath) throws RelatedAssetsException {
        Resource pageResource = this.resourceResolver.getResource(languageCopyPath);
        // The start path must resolve in this resolver, or the request fails before any traversal.
        if (pageResource == null) {
            throw new RelatedAssetsException(String.format("Couldn't get access to resource path=\"%s\"", languageCopyPath));
        }

        // Adaptation goes through TranslationNodeAdapterFactory, which returns null when no JCR
        // node backs the resource.
        TranslatableNode pageNode = pageResource.adaptTo(TranslatableNode.class);
        if (pageNode == null) {
            throw new RelatedAssetsException(String.format("Couldn't get access to resource path=\"%s\"", languageCopyPath));
        }

        // The start page seeds the result set and is removed again in excludeSourcePath, so a page
        // whose only reference is to itself yields an empty list.
        Set<TranslatableNode> outputNodeList = new HashSet<>();
        outputNodeList.add(pageNode);

        try {
            Collection<TranslatableNode> addedNodes = addTranslationObjects(outputNodeList);

            return excludeSourcePath(addedNodes, languageCopyPath);
        } catch (RepositoryException | IOException e) {
            // A repository or I/O failure anywhere in the traversal aborts the whole search with
            // one RelatedAssetsException that names the start path.
            throw new RelatedAssetsException(String.format("Couldn't search related assets for path=\"%s\"", languageCopyPath));
        }
    }

    /**
     * A node whose path cannot be read is logged and mapped to null, and the blank filter then
     * drops it; any path equal to the start path, ignoring case, is also dropped. The incoming set
     * is a HashSet, so the list has no fixed order.
     */
    private List<String> excludeSourcePath(Collection<TranslatableNode> outputNodeList, String languageCopyPath) {
        return outputNodeList.stream()
                .map(translatableNode -> {
                    try {
                        return translatableNode.getPath();
                    } catch (RepositoryException e) {
                        LOGGER.error("Couldn't get related assets for languageCopyPath=\"{}\"", languageCopyPath, e);

                        return null;
                    }
                })
                .filter(StringUtils::isNotBlank)
                .filter(path -> !StringUtils.equalsIgnoreCase(path, languageCopyPath)) // Exclude source path
                .collect(Collectors.toList());
    }

    /**
     * Only direct children of the page are searched, not the page node itself; the list may hold
     * duplicates, which addTranslationObjects folds into its sets.
     */
    private List<TranslatableNode> getAssetListFromPage(TranslatableNode currentNode) throws RepositoryException, IOException, RelatedAssetsException {
        ArrayList<TranslatableNode> assetList = new ArrayList<>();

        for (TranslatableNode childNode : currentNode.getChildNodes()) {
            getAssetListFromNode(childNode, assetList);
        }
        return assetList;
    }

    /**
     * @param currentNode - component
     */
    private void getAssetListFromNode(TranslatableNode currentNode, ArrayList<TranslatableNode> assetList) throws RepositoryException, IOException, RelatedAssetsException {
        // Recursion stops at nested page nodes, so assets inside child pages are found only when
        // those pages are expanded in a later round of addTranslationObjects.
        if (!currentNode.isPageNode()) {
            List<String> strAssetPaths = new ArrayList<>();
            String strResourceType = currentNode.getNodeResourceType();

            if (StringUtils.isNotBlank(strResourceType)) {
                // Each rule for this resource type names one attribute that holds an asset path;
                // blank names and blank values are skipped, so a component with three rules can
                // contribute at most three paths.
                List<AssetNodeRule> assetRules = this.translationRuleProvider.getAssetNodeFileRules(strResourceType);
                for (AssetNodeRule assetRule : assetRules) {
                    String strFileAttributeName = assetRule.getStrFileReferenceAttribute();
                    if (StringUtils.isNotBlank(strFileAttributeName)) {
                        String strAssetPath = currentNode.getStringAttribute(strFileAttributeName);
                        if (StringUtils.isNotBlank(strAssetPath)) {
                            strAssetPaths.add(strAssetPath);
                        }
                    }
                }

                // The binary fallback runs only when no rule attribute yielded a path; a path that
                // then fails to resolve still counts, and in that case nothing is added for this
                // component.
                if (strAssetPaths.isEmpty()) {
                    // If I cannot determine any particular asset associated with the component - I add all image data to the list
                    TranslatableNode binaryNode = currentNode.getBinaryNode();
                    // getBinaryNode returns at most one node, so a component holding several
                    // binaries contributes only the first one found depth-first.
                    if (binaryNode != null) {
                        assetList.add(binaryNode);
                    }
                } else {
                    for (String strAssetPath : strAssetPaths) {
                        // Paths that do not resolve or adapt, or whose jcr:primaryType is not
                        // dam:Asset (a cq:Page path, for example), are dropped here.
                        Resource assetResource = this.resourceResolver.getResource(strAssetPath);

                        if (assetResource != null) {
                            TranslatableNode assetNode = assetResource.adaptTo(TranslatableNode.class);

                            if (assetNode != null) {
                                String strNodePrimaryType = assetNode.getNodePrimaryType();

                                if (DAM_ASSET.equals(strNodePrimaryType)) {
                                    // I always return first dam:asset node while parsing attribute of assets reference:
                                    assetList.add(assetNode);

                                    // Content fragments can pull in more assets, associated
                                    // collection content and inline media, each behind its own
                                    // configuration switch; these are added without a further
                                    // primary type check.
                                    if (assetNode.isContentFragment()) {
                                        //	Now check the content fragment associated contents for generate the assets list
                                        if (this.configuration.isTranslateAssociatedContentForAssets()) {
                                            addContentFragmentAssociatedContent(assetNode, assetList);
                                        }

                                        if (this.configuration.isTranslateInlineMediaAssets()) {
                                            addContentFragmentEmbeddedAssets(assetNode, assetList);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Move to child nodes as well:
            for (TranslatableNode childNode : currentNode.getChildNodes()) {
                // Children are walked even when the resource type is blank or no rule matched, so
                // assets nested inside container components are still reached.
                getAssetListFromNode(childNode, assetList);
            }
        }
    }

    /**
     * I return all the assets list of the content fragment associated content
     */

    private void addContentFragmentAssociatedContent(TranslatableNode contentFragmentNode, ArrayList<TranslatableNode> assetList) throws RepositoryException {
        // RelatedDamAssetUtils leaves out collection members that are content fragments, so this
        // adds only plain associated assets.
        final List<TranslatableNode> destinationAssetList = contentFragmentNode.getContentFragmentAssociatedAssets(resourceResolver);
        assetList.addAll(destinationAssetList);
    }

    /**
     * I return the content fragment embedded assets list that are references
     */
    private void addContentFragmentEmbeddedAssets(TranslatableNode contentFragmentNode, ArrayList<TranslatableNode> assetList) throws RepositoryException, IOException {
        // The embedded asset lookup runs on the fragment's path through RelatedAssetUtils, and the
        // results are appended in the order returned.
        final List<TranslatableNode> destinationAssetList = contentFragmentNode.getEmbeddedAssets(resourceResolver);
        assetList.addAll(destinationAssetList);
    }

    /**
     * @return input list with added dependencies
     */
    private Collection<TranslatableNode> addTranslationObjects(Collection<TranslatableNode> nodeList) throws RepositoryException, IOException, RelatedAssetsException {
        // addedObjects collects one round's finds, resultObjects holds everything seen so far
        // starting with the input, and cycleObjects holds only the nodes first seen in the
        // previous round, the only ones expanded next.
        Set<TranslatableNode> addedObjects = new HashSet<>();
        final Set<TranslatableNode> resultObjects = new HashSet<>(nodeList);
        // Read once per call; when false, the filter below lets only content-fragment assets
        // through, so plain images and documents are left out while fragments still qualify.
        final boolean checkForEmbeddedAssets = this.configuration.checkForEmbeddedAssets();
        Collection<TranslatableNode> cycleObjects = new HashSet<>(nodeList);
        int cycleCount = 0;

        //	Search referenced dam:Asset, and cq:Page nodes for resolved input list each cycle:
        while (!cycleObjects.isEmpty() && cycleCount++ < RelatedAssetsManager.MAX_REFERENCED_TRANSLATION_OBJECTS_DEEP) {
            for (TranslatableNode newObj : cycleObjects) {
                // Only PAGE nodes are expanded; assets stay in the result but are never searched
                // for references. With both asset switches on, page A referencing page B, which
                // references image C, gives: round 1 finds B, round 2 finds C, round 3 expands
                // nothing new, and the result is {A, B, C}.
                if (newObj.getType() == TranslatableNodeType.PAGE) {
                    // cq:Page nodes:
                    Collection<TranslatableNode> pageList = getReferencedPageListFromPage(newObj);
                    addedObjects.addAll(pageList);

                    // dam:Asset nodes:
                    if (this.configuration.checkAssets()) {
                        // Collected into a set, so a reference repeated by several components on
                        // one page counts once.
                        Collection<TranslatableNode> assetList = getAssetListFromPage(newObj).stream().filter(asset -> checkForEmbeddedAssets || asset.isContentFragment()).collect(Collectors.toSet());
                        addedObjects.addAll(assetList);
                    }
                }
            }

            // Exclude duplicates from the further iteration deducting the added labels from the ones
            // added previously
            cycleObjects = subtract(addedObjects, resultObjects);
            // The subtraction just above must run against resultObjects before this merge; that is
            // what ends the loop on reference cycles: for A -> B -> A, B's find of A is already
            // known, so nothing is left to expand.
            resultObjects.addAll(addedObjects);
            // CollectionUtils.subtract built a new collection for cycleObjects, so replacing
            // addedObjects leaves the next round's input untouched.
            addedObjects = new HashSet<>();
        }

        return resultObjects;
    }

    /**
     * CollectionUtils.subtract returns a new collection of the minuend's elements that have no
     * equal in the subtrahend, so TranslatableNode's path-and-type equality decides what counts as
     * already seen.
     */
    private Collection<TranslatableNode> subtract(Collection<TranslatableNode> minuend, Collection<TranslatableNode> subtrahend) {
        return CollectionUtils.subtract(minuend, subtrahend);
    }

    /**
     * A separate level-by-level walk runs below each direct child of the page, so a node reachable
     * from two children is visited in both walks and its pages may be listed twice.
     */
    private ArrayList<TranslatableNode> getReferencedPageListFromPage(TranslatableNode currentNode) throws RepositoryException, RelatedAssetsException {
        ArrayList<TranslatableNode> assetList = new ArrayList<>();

        for (TranslatableNode childNode : currentNode.getChildNodes()) {
            getPageListFromNodeTraverse(childNode, assetList);
        }

        return assetList;
    }

    private void getPageListFromNodeTraverse(TranslatableNode currentNode, ArrayList<TranslatableNode> assetList) throws RepositoryException, RelatedAssetsException {
        // totalNodes holds every node queued so far and cycleNodes the current level; the child
        // itself is level one, and at most 20 levels are processed.
        Collection<TranslatableNode> totalNodes = new HashSet<>(Collections.singleton(currentNode));
        Collection<TranslatableNode> cycleNodes = new HashSet<>(Collections.singleton(currentNode));
        Collection<TranslatableNode> newNodes = new HashSet<>();

        int cycleCount = 0;

        //	Traverse component nodes level by level, collecting referenced cq:Page nodes each cycle:
        while (!cycleNodes.isEmpty() && cycleCount++ < RelatedAssetsManager.MAX_CONTENT_COMPONENTS_DEEP) {
            for (TranslatableNode cycleNode : cycleNodes) {
                getPageListFromNode(cycleNode, assetList);

                // Nested page nodes are passed to getPageListFromNode, which ignores them, but
                // their children are not queued, so the walk stops at nested pages.
                if (!cycleNode.isPageNode()) {
                    // Move to child nodes as well:
                    for (TranslatableNode childNode : cycleNode.getChildNodes()) {
                        newNodes.add(childNode);
                    }
                }
            }

            // Exclude duplicates from the further iteration deducting the added labels from the ones
            // added previously
            cycleNodes = subtract(newNodes, totalNodes);
            // Because seen nodes were subtracted first, no node is processed on two levels.
            totalNodes.addAll(newNodes);
            newNodes = new HashSet<>();
        }
    }

    /**
     * @param currentNode - component
     */
    private void getPageListFromNode(TranslatableNode currentNode, ArrayList<TranslatableNode> assetList) throws RepositoryException, RelatedAssetsException {
        // Only component nodes are read; a page node returns with nothing added.
        if (!currentNode.isPageNode()) {
            String strResourceType = currentNode.getNodeResourceType();

            if (StringUtils.isNotBlank(strResourceType)) {
                List<AssetNodeRule> assetRules = this.translationRuleProvider.getAssetNodeFileRules(strResourceType);

                // The same asset rules drive this search, but each attribute is read as a list, so
                // a multi-valued property can reference several pages at once.
                List<String> strFileAttributeNames = assetRules.stream().map(AssetNodeRule::getStrFileReferenceAttribute).filter(StringUtils::isNotBlank).collect(Collectors.toList());

                for (String strFileAttributeName : strFileAttributeNames) {
                    // getStringListAttribute returns an empty list when the property is missing or
                    // unreadable, and this loop then does nothing.
                    List<String> strPagePaths = currentNode.getStringListAttribute(strFileAttributeName);

                    for (String strPagePath : strPagePaths) {
                        Resource pageResource = this.resourceResolver.getResource(strPagePath);

                        if (pageResource != null) {
                            TranslatableNode pageNode = pageResource.adaptTo(TranslatableNode.class);

                            if (pageNode != null) {
                                String strNodePrimaryType = pageNode.getNodePrimaryType();

                                // A resolved path counts only when its jcr:primaryType is cq:Page
                                // and the rule provider accepts it; asset paths in the same
                                // attribute are left to the asset walk.
                                if (CQ_PAGE.equals(strNodePrimaryType) && this.translationRuleProvider.canTranslateNode(pageNode)) {
                                    assetList.add(pageNode);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
