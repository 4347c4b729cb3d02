package com.dalverix.aem.connector.automation.impl.related;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jcr.RepositoryException;

/**
 * Rules for one node: inheritable and private property rules plus exclusion filters. Children take
 * the inheritable rules and the filters through copyRules.
 */
public class NodeRule {

    /**  Override rules found to determine if the List should be recreated. */
    private boolean bCacheValid = false;

    /**  The node path. */
    private final String strNodePath;

    /**  The resource type. */
    private final String strResourceType;

    /**  The node path contains. */
    private final String strNodePathContains;

    /**  The node filter rules list. */
    private final ArrayList<NodeFilterRule> filterRules;

    /**  Translatable Property Inheritable Hash Map. */
    private final HashMap<String, PropertyRule> inheritablePropertyHash;

    /**  Translatable Property Private Hash Map. */
    private final HashMap<String, PropertyRule> privatePropertyHash;

    /** Cached list of translatable property names. */
    private ArrayList<String> strCachedTranslatablePropertyList;

    /**
     * Instantiates a new node rule.
     *
     * @param strNodePath the str node path
     * @param strResourceType the str resource type
     * @param strNodePathContains the str node path contains
     */
    NodeRule(String strNodePath, String strResourceType, String strNodePathContains) {

        this.strNodePath = strNodePath;
        this.strResourceType = strResourceType;
        this.strNodePathContains = strNodePathContains;
        strCachedTranslatablePropertyList = null;
        filterRules = new ArrayList<>();
        inheritablePropertyHash = new HashMap<>();
        privatePropertyHash = new HashMap<>();
    }

    /**
     * Gets the str node path.
     *
     * @return the str node path
     */
    public String getStrNodePath() {
        return strNodePath;
    }

    /**
     * Gets the str resource type.
     *
     * @return the str resource type
     */
    public String getStrResourceType() {
        return strResourceType;
    }

    /**
     * Gets the str node path contains.
     *
     * @return the str node path contains
     */
    public String getStrNodePathContains() {
        return strNodePathContains;
    }

    /**
     * Gets the translatable property list.
     *
     * @return the translatable property list
     */
    public ArrayList<String> getTranslatablePropertyList() {

        // The list is rebuilt only after processProperty changed the rules. Callers get the same
        // cached instance on later calls.
        if (!bCacheValid || strCachedTranslatablePropertyList == null) {
            strCachedTranslatablePropertyList = new ArrayList<String>();
            // Inheritable names are added first, then private ones. A name in both maps appears
            // once.
            addPropertyToCacheList(inheritablePropertyHash, strCachedTranslatablePropertyList);
            addPropertyToCacheList(privatePropertyHash, strCachedTranslatablePropertyList);

            bCacheValid = true;
        }

        return strCachedTranslatablePropertyList;
    }

    /**
     * For the property hash add the property to the property List so it can be cached and sent to the translation object.
     * If the property does not contain the translation is set to false then ensure the String is not added to the list.
     *
     * @param propertyHash the property hash
     * @param strPropertyList the str property list
     */
    private void addPropertyToCacheList(HashMap<String, PropertyRule> propertyHash, ArrayList<String> strPropertyList) {

        // HashMap iteration order is unspecified, so the list order does not follow insertion
        // order.
        for (String key : propertyHash.keySet()) {

            PropertyRule rule = propertyHash.get(key);
            boolean bCheckValue = rule.isbTranslate();

            if (bCheckValue) {
                if (!strPropertyList.contains(rule.getStrPropertyName())) {
                    strPropertyList.add(rule.getStrPropertyName());
                }
            } else {
                strPropertyList.remove(rule.getStrPropertyName());
            }
        }
    }

    /**
     * Checks if is valid based on filters.
     *
     * @param node the node
     * @return true, if is valid based on filters
     * @throws RepositoryException the repository exception
     */
    public boolean isValidBasedOnFilters(TranslatableNode node) throws RepositoryException {
        boolean bValid = true;

        // The node is excluded as soon as any one filter rejects it.
        for (NodeFilterRule filterRule : filterRules) {
            if (!filterRule.isValidBasedOnFilter(node)) {
                bValid = false;
                break;
            }
        }

        return bValid;
    }

    /**
     * Copy the inheritable Translatable Properties and Filters from the parent NodeRule
     *
     * @param parentRule the rule to load from
     */
    public void copyRules(NodeRule parentRule) {

        if (parentRule != null) {
            // Step 1 - Copy the parent inheritable Properties
            PropertyRule currentRule;
            // Only inheritable properties are passed down, as copies. Parent entries overwrite
            // same-named entries already in this rule.
            for (String key : parentRule.inheritablePropertyHash.keySet()) {
                currentRule = parentRule.inheritablePropertyHash.get(key);
                this.inheritablePropertyHash.put(key, currentRule.duplicate());
            }

            // Step 2 - Copy Filter rule
            NodeFilterRule.copyFilters(this.filterRules, parentRule.filterRules);
        }
    }

    /**
     * Add a filter rule.
     *
     * @param strPathContains the str path contains
     * @param strContainsProperty the str contains property
     * @param strPropertyValue the str property value
     * @param bIsDeep the b is deep
     */
    public void addFilterNode(String strPathContains, String strContainsProperty, String strPropertyValue, boolean bIsDeep) {

        NodeFilterRule newFilter = new NodeFilterRule(strPathContains, strContainsProperty, strPropertyValue, bIsDeep);
        filterRules.add(newFilter);
    }

    /**
     * Add Property and Attribute Exclude rules.
     *
     * @param strPropertyName the str property name
     * @param bInheritable the b inheritable
     * @param bTranslate the b translate
     * @param bPatchLanguage the b patch language
     */
    public void processProperty(String strPropertyName, boolean bInheritable, boolean bTranslate, boolean bPatchLanguage) {

        // A patch-language property is never translated, whatever bTranslate says.
        if (bPatchLanguage) {
            bTranslate = false;
        }

        // Any change invalidates the cached property list.
        bCacheValid = false;

        if (bTranslate) {
            // Stored rules always have translate on and patch-language off.
            PropertyRule newRule = new PropertyRule(strPropertyName, true, false);

            if (bInheritable) {
                inheritablePropertyHash.put(strPropertyName, newRule);
            } else {
                privatePropertyHash.put(strPropertyName, newRule);
            }
        } else {
            // Switching a property off removes it from both maps. A child can switch off a
            // property it inherited from its parent.
            inheritablePropertyHash.remove(strPropertyName);
            privatePropertyHash.remove(strPropertyName);
        }
    }
}//NodeRule
