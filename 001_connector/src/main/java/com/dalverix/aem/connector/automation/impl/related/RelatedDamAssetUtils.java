/*
 * Gathers the plain DAM assets tied to a content fragment through its "associated" collection
 * resource. getContentFragmentAssociatedAssets finds that resource, adapts it to a
 * ResourceCollection and visits each member. Each member that is itself a collection contributes
 * the assets among its members and the assets DamUtil returns for folder members. Then
 * dam/collection resources nested below it at any depth are gathered and read the same way. Assets
 * whose jcr:content marks them as content fragments are left out at every step.
 */
package com.dalverix.aem.connector.automation.impl.related;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.commons.util.DamUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.resource.collection.ResourceCollection;

public final class RelatedDamAssetUtils {

    /**
     * I return all the assets associated to the content fragment
     * it calls the method getAssociatedContentResource to search for the content fragment node - "associated"
     * I return the collection resources fetch from that resource list
     */
    public static List<Asset> getContentFragmentAssociatedAssets(Node currentNode, ResourceResolver resourceResolver) throws RepositoryException {
        // When there is no associated resource, or it is not a collection, the result is an
        // immutable empty list rather than null.
        final Resource associatedContentResource = getAssociatedContentResource(currentNode.getPath(), resourceResolver);

        if (associatedContentResource != null) {
            final ResourceCollection associatedContent = associatedContentResource.adaptTo(ResourceCollection.class);

            if (associatedContent != null) {
                return getAssetsFromAssociatedContentNode(associatedContent);
            }
        }

        return Collections.emptyList();
    }

    /**
     * @return the content fragment associated content resource, or null if there is none
     */
    private static Resource getAssociatedContentResource(String cfPath, ResourceResolver resourceResolver) {
        //	Fall back to the "associated" node directly below the content fragment
        Resource resource = resourceResolver.getResource(cfPath + "/jcr:content/associated");

        if (null == resource) {
            resource = resourceResolver.getResource(cfPath + "/associated");
        }

        return resource;
    }

    /**
     * @param resourceCollection - dam assets collection (folder is supported as well)
     */
    private static ArrayList<Asset> getAssetsFromAssociatedContentNode(ResourceCollection resourceCollection) throws RepositoryException {
        final ArrayList<Asset> assetList = new ArrayList<>();
        // Each member is treated as a collection in its own right; members that do not adapt to
        // ResourceCollection add nothing.
        for (Iterator<Resource> resourceIterator = resourceCollection.getResources(); resourceIterator.hasNext(); ) {
            Resource collectionResource = resourceIterator.next();
            addAssetsFromCollectionResource(collectionResource, assetList);
        }

        return assetList;
    }

    /**
     * Direct members are read first and then the nested dam/collection resources below, so an
     * asset reached both ways can appear twice.
     */
    private static ArrayList<Asset> addAssetsFromCollectionResource(final Resource collectionResource, final ArrayList<Asset> assetList) throws RepositoryException {
        if (null != collectionResource) {
            final ResourceCollection resourceCollection = collectionResource.adaptTo(ResourceCollection.class);

            if (null != resourceCollection) {
                addAssetsFromCollection(resourceCollection, assetList);
                addAssetsFromNestedCollections(collectionResource, assetList);
            }
        }

        return assetList;
    }

    private static void addAssetsFromCollection(final ResourceCollection resourceCollection, final ArrayList<Asset> assetList) throws RepositoryException {
        for (Iterator<Resource> resourceIterator = resourceCollection.getResources(); resourceIterator.hasNext(); ) {
            Resource resource = resourceIterator.next();
            Asset asset = resource.adaptTo(Asset.class);

            // Resources that are not assets go to the else branch, as do content-fragment assets,
            // and there only an nt:folder adds anything.
            if (asset != null && !isContentFragment(asset)) {
                //	I only add the associated asset if it is not a content fragment
                assetList.add(asset);
            } else {
                // Могут попадаться папки:
                if (isFolder(resource)) {
                    // Each asset DamUtil returns for the folder goes through the same content
                    // fragment filter before it is added.
                    final Iterator<Asset> assetIterator = DamUtil.getAssets(resource);
                    while (assetIterator.hasNext()) {
                        final Asset folderAsset = assetIterator.next();

                        if (!isContentFragment(folderAsset)) {
                            assetList.add(folderAsset);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param resource
     * @return True if the resource is a JCR node and a folder
     */
    private static boolean isFolder(final Resource resource) {
        // Adaptation can give null for a resource with no JCR node behind it; isNodeType also
        // matches subtypes of nt:folder, and a repository error counts as not a folder.
        final Node node = resource.adaptTo(Node.class);

        try {
            return (node != null) && node.isNodeType("nt:folder");
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * @param asset
     * @return True if the asset is a content fragment
     */
    private static boolean isContentFragment(Asset asset) throws RepositoryException {
        // Only a true contentFragment boolean on jcr:content marks a fragment, and a missing or
        // false property means a plain asset; per JCR, getNode throws PathNotFoundException when
        // jcr:content is absent.
        final Node assetNode = asset.adaptTo(Node.class);
        final Node jcrNode = (assetNode == null) ? null : assetNode.getNode("jcr:content");

        return ((jcrNode != null) && jcrNode.hasProperty("contentFragment") && jcrNode.getProperty("contentFragment").getBoolean());
    }

    private static void addAssetsFromNestedCollections(final Resource collectionResource, final ArrayList<Asset> collectionAssets) throws RepositoryException {
        // Nested collections are first gathered into a set so each is read once; only their direct
        // members are then added.
        final HashSet<Resource> nestedCollections = new HashSet<>();
        getNestedCollections(collectionResource, nestedCollections);

        for (Resource resource : nestedCollections) {
            final ResourceCollection resourceCollection = resource.adaptTo(ResourceCollection.class);

            if (resourceCollection != null) {
                addAssetsFromCollection(resourceCollection, collectionAssets);
            }
        }
    }

    /**
     * Walks depth-first over dam/collection members and does not descend into a collection whose
     * path is already in the set, which stops collections that contain each other. The starting
     * collection is added only if a member leads back to it.
     */
    private static void getNestedCollections(final Resource sourceCollectionResource, final HashSet<Resource> updatedCollections) {
        final ResourceCollection sourceCollection = sourceCollectionResource.adaptTo(ResourceCollection.class);

        if (sourceCollection == null) {
            return;
        }

        final Iterator<Resource> sourceResources = sourceCollection.getResources();

        while (sourceResources.hasNext()) {
            final Resource sourceResource = sourceResources.next();

            if (isDamCollection(sourceResource) && (!containsCollectionPath(updatedCollections, sourceResource))) {
                updatedCollections.add(sourceResource);
                getNestedCollections(sourceResource, updatedCollections);
            }
        }
    }

    /**
     * Matches by exact, case-sensitive path with a linear scan over the collections found so far.
     */
    private static boolean containsCollectionPath(final HashSet<Resource> collections, final Resource resource) {
        for (Resource collection : collections) {
            if (collection.getPath().equals(resource.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sourceResource
     * @return True if this is not the leaf of the collection
     */
    private static boolean isDamCollection(Resource sourceResource) {
        // Sling's isResourceType also follows the resource supertype chain, so collection subtypes
        // match too.
        return sourceResource.isResourceType("dam/collection");
    }
}
