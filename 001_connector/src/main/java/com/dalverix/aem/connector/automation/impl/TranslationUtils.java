package com.dalverix.aem.connector.automation.impl;

import com.day.cq.commons.Language;
import com.day.cq.commons.LanguageUtil;
import com.day.text.Text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Helper class to get the destination language root for given source path
 */
public class TranslationUtils {

    private final static Logger logger = LoggerFactory
            .getLogger(TranslationUtils.class);

    /***
     * Get the destination language root for a given source path
     * 
     * @param srcLanguageRootPath
     * @param destinationLanguage
     * @param resourceResolver
     * @return
     * @throws RepositoryException
     */
    public static String getDestinationLanguageRoot(
            @Nonnull String srcLanguageRootPath,
            @Nonnull String destinationLanguage,
            @Nonnull ResourceResolver resourceResolver)
            throws RepositoryException {

        Resource resource = resourceResolver.getResource(srcLanguageRootPath);

        if (null != resource) {
            Node node = resource.adaptTo(Node.class);
            Node parentNode = node.getParent(); // now this parent node should
                                                // be the parent of the current
                                                // language root

            // Go through all the children of this parent, check if one of them
            // is the desired destination language
            NodeIterator nodeIterator = parentNode.getNodes();
            // The first cq:Page child flagged as language root whose jcr:language equals
            // destinationLanguage exactly, case included, is returned. This includes the source
            // root itself.
            while (nodeIterator.hasNext()) {
                Node currentNode = nodeIterator.nextNode();
                if (currentNode.isNodeType("cq:Page")) {
                    String language = getLRLanguageFromNodeProperty(currentNode);
                    if (null != language
                            && language.equals(destinationLanguage)) {
                        // this is the destination folder
                        return currentNode.getPath();
                    }
                }
            }

            // Since none of the children are destination language, look for a
            // sibling with the same name as the destination language

            String contentPath = Text.getRelativeParent(srcLanguageRootPath, 1); // will
                                                                                 // be
                                                                                 // /content/<site_name>
            destinationLanguage = getDestinationLanguageWithAllowedDelimiters(
                    contentPath, destinationLanguage, resourceResolver);
            // destinationLanguage was just replaced by whichever delimiter spelling exists under
            // contentPath, and every later comparison uses that value. Example: source
            // /content/site/en and "en_us", with only /content/site/en-us present, gives
            // /content/site/en-us.
            String sameLevelDestinationRootPath = contentPath + "/"
                    + destinationLanguage;
            Resource contentResource = resourceResolver
                    .getResource(sameLevelDestinationRootPath);

            if (null != contentResource) {
                return sameLevelDestinationRootPath;
            }

            // If same level as source language doesn't have a sibling with
            // destination language, then check for presence of language_country
            // or country

            boolean respectContent = true;

            Resource langRootParent = resource.getParent();
            Iterator<Resource> iter = langRootParent.listChildren();
            Locale locale;
            // Siblings whose locale resolves neither from properties nor from their name are
            // searched one level down. Siblings that do resolve to a locale are skipped.
            while (iter.hasNext()) {
                Resource sibling = iter.next();
                // respectContent is always true in this method, so language-root properties are
                // checked before the resource name.
                locale = getLocaleFromLanguageRootResource(sibling,
                        respectContent);
                if (locale == null) {
                    String retVal = checkAndGetLanguageRootsFromChildren(
                            respectContent, sibling, destinationLanguage);
                    if (retVal != null) {
                        return retVal;
                    }
                    continue;
                }
            }

            Resource langRootGrandParent = langRootParent.getParent();
            Resource langRootUncle;
            Locale gcLocale;
            Iterator<Resource> langRootUncles;
            boolean additionalLanguageRootsFound = false;
            ArrayList<Resource> nonLangRootUncles = new ArrayList<Resource>();

            if (langRootGrandParent != null) {

                langRootUncles = langRootGrandParent.listChildren();

                while (langRootUncles.hasNext()) {
                    langRootUncle = langRootUncles.next();
                    // Skips the parent of the source root, whose children were already searched
                    // above. The comparison is by name only.
                    if (langRootUncle.getName().equals(langRootParent.getName()))
                        continue;
                    gcLocale = getLocaleFromLanguageRootResource(langRootUncle,
                            respectContent);
                    // An uncle with a locale that also has a language-root child is treated as a
                    // country node and deferred, like uncles without a locale. Otherwise it counts
                    // as a language root itself.
                    if (gcLocale != null) {
                        // now we need to check two cases: one is a LR with
                        // language_country, another one is a LR with country (though the
                        // node rep is the same)
                        if (isCountryNode(langRootUncle, respectContent)) {
                            // add to array
                            nonLangRootUncles.add(langRootUncle);
                        } else {
                            additionalLanguageRootsFound = true;
                            String gcLanguage = gcLocale.getLanguage()
                                    .toString();
                            // Only the language part is compared, and the match is exact. An uncle
                            // with locale de_CH yields "de", which matches "de" but not "de_ch" or
                            // "de-CH".
                            if (destinationLanguage.equals(gcLanguage)) {
                                // just return the path from here
                                return langRootUncle.getPath();
                            }
                        }
                        continue;
                    }
                    nonLangRootUncles.add(langRootUncle);
                }
            }

            // get here if we werent able to find destination language root
            // within the source language root's grandparent's children list
            if (additionalLanguageRootsFound) {
                for (Resource nonLangRootUncle : nonLangRootUncles) {

                    String retVal = checkAndGetLanguageRootsFromChildren(
                            respectContent, nonLangRootUncle,
                            destinationLanguage);
                    if (retVal != null) {
                        return retVal;
                    }
                }
            }
            // Reached only when nothing matched, so no resource existed at this path when it was
            // checked above.
            return sameLevelDestinationRootPath;
        }
        // Null only when srcLanguageRootPath does not resolve to a resource.
        return null;
    }

    /***
     * Get the language root for the given path
     * 
     * @param path
     * @param resourceResolver
     * @return
     */
    public static String getLanguageRoot(@Nonnull String path,
            @Nonnull ResourceResolver resourceResolver) {
        Resource resource = resourceResolver.getResource(path);
        Node node = null;
        if (null != resource) {
            node = resource.adaptTo(Node.class);
            return getLanguageRoot(node);
        }
        // A path that does not resolve falls back to deriving the root from the path string alone.
        return LanguageUtil.getLanguageRoot(path);
    }

    /***
     * Get the language root for the given node
     * 
     * @param node
     * @return
     */
    public static String getLanguageRoot(@Nonnull Node node) {
        try {
            String languageRootUsingProperty = getLanguageRootFromProperty(node);
            if (null != languageRootUsingProperty) {
                // An ancestor flagged as language root with an unparsable language yields "". That
                // becomes null here and skips the path-based fallback below.
                return languageRootUsingProperty.equals("") ? null
                        : languageRootUsingProperty;
            }

            // else fall back to using the LanguageUtil.getLanguageRoot()
            return LanguageUtil.getLanguageRoot(node.getPath());
        } catch (RepositoryException e) {
            // Repository errors are logged and reported as no language root.
            logger.error("Cannot find language root.");
            return null;
        }
    }

    /***
     * Get the language root using the cq:isLanguageRoot property of the node
     * or its nearest ancestor.
     * Returns NULL if no node up the tree is marked as a language root
     * Returns "" if the language stored in the property is not a valid locale
     * Otherwise, it'll return the actual language root path
     * 
     * @param node
     * @return
     * @throws RepositoryException
     */
    private static String getLanguageRootFromProperty(@Nonnull Node node)
            throws RepositoryException {

        String localeCode = getLRLanguageFromNodeProperty(node);

        // Walks up to the first flagged ancestor or to the repository root at depth 0. The first
        // flagged node ends the search even if its language is invalid.
        while (null == localeCode && node.getDepth() != 0) {
            node = node.getParent();
            localeCode = getLRLanguageFromNodeProperty(node);
        }
        if (null != localeCode) {

            Locale locale = LanguageUtil.getLocale(localeCode);
            return locale==null ? "" : node.getPath();
        }

        return null;
    }

    /***
     * Returns the language associated with the language root.
     * 
     * @param node
     * @return - null if the node does not have cq:isLanguageRoot property
     * @throws RepositoryException
     */
    private static String getLRLanguageFromNodeProperty(@Nonnull Node node)
            throws RepositoryException {
        // All three must hold: the flag is present, the flag is true, and a language is present. A
        // false flag returns null even when a language is set. Both properties are read from the
        // jcr:content child.
        if (node.hasProperty("jcr:content/cq:isLanguageRoot")
                && node.getProperty("jcr:content/cq:isLanguageRoot")
                        .getBoolean()
                && node.hasProperty("jcr:content/jcr:language")) {

            return node.getProperty("jcr:content/jcr:language").getString();
        }
        return null;
    }

    private static String getDestinationLanguageWithAllowedDelimiters(
            @Nonnull String contentPath,
            @Nonnull String strDestinationLanguage,
            @Nonnull ResourceResolver resourceResolver) {

        String langWithHyphen = strDestinationLanguage.replace("_", "-"); // example
                                                                          // en_us
                                                                          // to
                                                                          // en-us
        String langWithUnderscore = strDestinationLanguage.replace("-", "_"); // example
                                                                              // en-us
                                                                              // to
                                                                              // en_us
        boolean langWithHyphenExist = null != resourceResolver
                .getResource(contentPath + "/" + langWithHyphen);
        boolean langWithUnderscoreExist = null != resourceResolver
                .getResource(contentPath + "/" + langWithUnderscore);

        // When both spellings exist, or neither does, the caller's spelling is kept unchanged.
        if (langWithHyphenExist && langWithUnderscoreExist) {
            return strDestinationLanguage;
        }
        if (langWithHyphenExist) {
            return langWithHyphen;
        }

        if (langWithUnderscoreExist) {
            return langWithUnderscore;
        }
        return strDestinationLanguage;
    }

    /***
     * Return the locale of the language root resource, or return null
     * 
     * If respectContent is true, we follow AEMs pattern and first consider
     * the language root properties, then fall back to the resource name
     * 
     * @param res
     * @param respectContent
     * @return
     */
    private static Locale getLocaleFromLanguageRootResource(Resource res,
            boolean respectContent) {
        if (null == res) {
            return null;
        }
        if (respectContent) {
            Node node = res.adaptTo(Node.class);
            try {
                // Same three conditions as getLRLanguageFromNodeProperty, checked in a different
                // order.
                if (node.hasProperty("jcr:content/jcr:language")
                        && node.hasProperty("jcr:content/cq:isLanguageRoot")
                        && node.getProperty("jcr:content/cq:isLanguageRoot")
                                .getBoolean()) {
                    String iso = node.getProperty("jcr:content/jcr:language")
                            .getString();
                    Language language = LanguageUtil.getLanguage(iso);
                    if (language != null) {
                        return language.getLocale();
                    }
                    // An unparsable stored code falls through to parsing the resource name below,
                    // as do repository errors.
                    logger.warn("Invalid iso code stored in {}: {}",
                            node.getPath(), iso);

                }
            } catch (AccessDeniedException e) {
                // AccessDeniedException is a subclass of RepositoryException, so this handler has
                // to come before the general one.
                logger.warn(
                        "The current session does not have sufficent access to retrieve the parent of this item.",
                        e);
            } catch (RepositoryException e) {
                logger.warn("Error while retrieving language property.", e);
            }

        }
        Language language = LanguageUtil.getLanguage(res.getName());

        if (language != null) {
            return language.getLocale();
        }
        return null;
    }

    /***
     * Checks the resource's children and returns the language root which
     * matches the given destLanguage
     * 
     * @param respectContent
     * @param resource
     * @param destLanguage
     * @return
     */
    private static String checkAndGetLanguageRootsFromChildren(
            boolean respectContent, Resource resource, String destLanguage) {
        Iterator<Resource> children = resource.listChildren();
        while (children.hasNext()) {
            Resource child = children.next();
            Locale childLocale = getLocaleFromLanguageRootResource(child,
                    respectContent);
            if (childLocale != null) {
                // Locale.toString joins language and country with an underscore, e.g. "de_CH", so
                // the delimiter-tolerant comparison lets it match "de-ch".
                String childLanguage = childLocale.toString();
                if (isLanguageSameWithAllowedDelimiters(childLanguage,
                        destLanguage)) {
                    // The first matching child in iteration order wins.
                    return child.getPath();
                }
            }
        }
        return null;
    }

    private static boolean isLanguageSameWithAllowedDelimiters(
            @Nonnull String lang1, @Nonnull String lang2) {

        // Case and delimiters are ignored. "pt_BR" and "pt-br" both become "pt-br" apart from
        // case, so they match.
        if (StringUtils.equalsIgnoreCase(lang1, lang2)) {
            return true;
        }

        if (lang1.replace("_", "-")
                .equalsIgnoreCase(lang2.replace("_", "-"))) {
            return true;
        }
        if (lang1.replace("-", "_")
                .equalsIgnoreCase(lang2.replace("-", "_"))) {
            return true;
        }

        return false;
    }

    /**
     * isCountryNode checks if the node is meant as a country node, i.e. if
     * any of its children is a language root
     */

    private static boolean isCountryNode(Resource resource,
            boolean respectContent) {
        // True as soon as any direct child resolves to a locale, whether by property or by name.
        Iterator<Resource> children = resource.listChildren();
        while (children.hasNext()) {
            Resource child = children.next();
            Locale gcLocale = getLocaleFromLanguageRootResource(child,
                    respectContent);
            if (gcLocale != null) {
                return true;
            }
        }
        return false;
    }

    private static final String TRANSLATION_OBJECT_BY_SOURCE_PATH_QUERY =
            "SELECT * FROM [nt:unstructured] AS s WHERE ISDESCENDANTNODE(s, '/content/projects') "
                    + "AND s.[sling:resourceType] = 'cq/gui/components/projects/admin/card/translation_object' "
                    + "AND s.[sourcePath] = $sourcePath";

    /**
     * Type of an AEM translation object: the translationFileType AEM recorded on the project's
     * translation object node (the one with the object's id, else one with its MIME type); without
     * such a node, from the source resource (page, content fragment, DITA file, other asset). Null if
     * neither tells.
     */
    public static TranslationObjectType getTranslationObjectType(ResourceResolver resourceResolver,
            com.adobe.granite.translation.api.TranslationObject translationObject) {
        final String sourcePath = translationObject.getTranslationObjectSourcePath();
        final Session session = resourceResolver.adaptTo(Session.class);
        String fileType = null;
        try {
            if (session != null && StringUtils.isNotBlank(sourcePath)) {
                Query query = session.getWorkspace().getQueryManager().createQuery(TRANSLATION_OBJECT_BY_SOURCE_PATH_QUERY, Query.JCR_SQL2);
                query.bindValue("sourcePath", session.getValueFactory().createValue(sourcePath));
                for (NodeIterator nodes = query.execute().getNodes(); nodes.hasNext(); ) {
                    Node node = nodes.nextNode();
                    String type = JcrUtils.getStringProperty(node, "translationFileType", null);
                    if (StringUtils.isNotBlank(translationObject.getId())
                            && translationObject.getId().equals(JcrUtils.getStringProperty(node, "translationObjectID", null))) {
                        fileType = type;
                        break;
                    }
                    if (fileType == null && StringUtils.equals(translationObject.getMimeType(), JcrUtils.getStringProperty(node, "mimeType", null))) {
                        fileType = type;
                    }
                }
            }
        } catch (RepositoryException e) {
            logger.warn("Couldn't look up translation object type for path={}", sourcePath, e);
        }
        TranslationObjectType type = EnumUtils.getEnum(TranslationObjectType.class, fileType);
        if (type != null) {
            return type;
        }
        Resource resource = sourcePath == null ? null : resourceResolver.getResource(sourcePath);
        if (resource == null) {
            return null;
        }
        if (resource.isResourceType("cq:Page")) {
            return TranslationObjectType.PAGE;
        }
        if (!resource.isResourceType("dam:Asset")) {
            return null;
        }
        if (resource.getValueMap().get("jcr:content/contentFragment", false)) {
            return TranslationObjectType.CONTENTFRAGMENT;
        }
        return StringUtils.endsWithIgnoreCase(sourcePath, ".dita") || StringUtils.endsWithIgnoreCase(sourcePath, ".ditamap")
                ? TranslationObjectType.DITA : TranslationObjectType.ASSET;
    }
}
