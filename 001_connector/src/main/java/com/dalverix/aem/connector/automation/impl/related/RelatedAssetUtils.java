/*
 * Finds assets that translation should carry along with content, plus small JCR helpers used on
 * that path. getEmbeddedAssets queries every nt:file under a content fragment path, reads those
 * whose jcr:content has MIME type text/html, pulls img src values out of the HTML with a regex,
 * URL-decodes them and resolves each to an Asset. The other helpers read node properties and
 * return a default instead of throwing when a property is missing or unreadable. They also pick
 * the translation rules file by fixed priority and decide from a machine translation cloud config
 * whether assets and embedded assets may be added.
 */
package com.dalverix.aem.connector.automation.impl.related;

import com.adobe.granite.translation.core.MachineTranslationCloudConfig;
import com.adobe.granite.translation.core.MachineTranslationUtil;
import com.day.cq.dam.api.Asset;
import com.day.text.ISO9075;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RelatedAssetUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(RelatedAssetUtils.class);

	public static final String ETC_WORKFLOW_MODELS_TRANSLATION_TRANSLATION_RULES_XML = "/etc/workflow/models/translation/translation_rules.xml";
	/**
	 * Order is priority: getTranslationRulesFileLocation returns the first of these paths that
	 * resolves to a resource.
	 */
	private static final String[] RULE_FILES_PRIORITY_ARRAY = {
			"/conf/global/settings/translation/rules/translation_rules.xml",
			"/apps/settings/translation/rules/translation_rules.xml",
			/** obsolete location, still checked as a fallback */
			ETC_WORKFLOW_MODELS_TRANSLATION_TRANSLATION_RULES_XML,
			"/libs/settings/translation/rules/translation_rules.xml" };

	public static final String JCR_PRIMARY_TYPE = "jcr:primaryType";
	public static final String JCR_CONTENT_JCR_DATA = "jcr:content/jcr:data";;
	public static final String TEXT_HTML = "text/html";
	public static final String JCR_CONTENT = "jcr:content";
	public static final String JCR_MIME_TYPE = "jcr:mimeType";
	public static final String JCR_DATA = "jcr:data";

	public static final String CQ_PAGE = "cq:Page";
	public static final String CONTENT_FRAGMENT = "contentFragment";

	/**
	 * Returns false for a null node, a missing jcr:primaryType or a read error, since
	 * getStringAttribute then yields the null default; strNodePrimaryType itself must not be null
	 * because equals is called on it.
	 */
	static boolean isNodeOfPrimaryType(Node node, String strNodePrimaryType) {
		boolean bRetVal = false;

		if (node != null) {
			String strVal = getStringAttribute(LOGGER, node, JCR_PRIMARY_TYPE, null);

			if (strVal != null) {
				bRetVal = strNodePrimaryType.equals(strVal);
			}
		}

		return bRetVal;
	}

	/**
	 * Returns an empty set when the query fails, because getAllNtFilesAtPath then returns null;
	 * assets from all HTML files are merged into one set.
	 */
	static HashSet<Asset> getEmbeddedAssets(String contentFragmentNodePath, ResourceResolver resourceResolver)
			throws RepositoryException, IOException {
		LOGGER.debug("In Function: getEmbeddedAssets");
		HashSet<Asset> embeddedAssets = new HashSet<Asset>();

		NodeIterator ntFileNodes = getAllNtFilesAtPath(resourceResolver, contentFragmentNodePath, LOGGER);
		if (ntFileNodes != null) {
			while (ntFileNodes.hasNext()) {

				Node variationNode = ntFileNodes.nextNode();
				// getMimeType gives an empty string rather than null when no MIME type is stored,
				// so the equals call below cannot hit null.
				String mimeType = getMimeType(variationNode);

				String jcrDataProperty = JCR_CONTENT_JCR_DATA;
				if (mimeType.equals(TEXT_HTML) && variationNode.hasProperty(jcrDataProperty)) {

					Property variationProperty = variationNode.getProperty(jcrDataProperty);
					String variationData = getVariationData(variationProperty);
					if (!StringUtils.isEmpty(variationData)) {
						HashSet<Asset> embeddedAssetsForVariation = getEmbeddedAssetsForVariation(variationData,
								resourceResolver);
						embeddedAssets.addAll(embeddedAssetsForVariation);
					}
				}
			}
		}

		return embeddedAssets;
	}

	/**
	 * Paths that do not resolve, or resolve to something that is not an Asset, are skipped without
	 * logging.
	 */
	private static HashSet<Asset> getEmbeddedAssetsForVariation(String variationData, ResourceResolver resourceResolver) {
		LOGGER.debug("In Function: getEmbeddedAssetsForVariation");
		HashSet<Asset> embeddedAssets = new HashSet<Asset>();

		HashSet<String> assetPaths = getEmbeddedAssetPaths(variationData);

		for (String assetPath : assetPaths) {
			Resource resource = resourceResolver.getResource(decodeURL(assetPath));
			if (null != resource) {
				Asset asset = resource.adaptTo(Asset.class);
				if (null != asset) {
					embeddedAssets.add(asset);
				}
			}
		}

		return embeddedAssets;
	}

	/**
	 * On a decoding error the input is returned unchanged, so the lookup is still tried with the
	 * raw string.
	 */
	private static String decodeURL(String url) {
		try {
			return URIUtil.decode(url);
		}
		catch(URIException e) {
			LOGGER.error("could not decode url : {}", url, e);
			return url;
		}
	}

	/**
	 * Each regex match adds its src capture, and identical strings collapse in the set; for
	 * example <img alt="x" src="/content/dam/a%20b.png"/> yields "/content/dam/a%20b.png", which
	 * decodeURL later turns into "/content/dam/a b.png".
	 */
	private static HashSet<String> getEmbeddedAssetPaths(String variationData) {
		LOGGER.debug("In Function: getEmbeddedAssetPaths");
		HashSet<String> assetPaths = new HashSet<String>();

		String regEx = getRegexForInlineMediaAssets();
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(variationData);
		while (matcher.find()) {
			assetPaths.add(matcher.group(RelatedAssetUtils.getRegexGroupInlineMediaAssets()));
		}

		return assetPaths;
	}

	/**
	 * Must stay in step with the group numbering of getRegexForInlineMediaAssets: groups 1 to 3
	 * belong to the attributes before src.
	 */
	private static int getRegexGroupInlineMediaAssets() {
		return 4;
	}

	/**
	 * The src capture excludes spaces, '>' and quotes, and only double-quoted attributes match, so
	 * an img with a single-quoted src is not found.
	 */
	private static String getRegexForInlineMediaAssets() {
		// Matches <img> tags; the src attribute value is captured in group 4.
		return "<[\\n ]*img[\\n ]*(([a-zA-Z-]+[\\n ]*=[\\n ]*\"[\\n ]*([^>\"\\n]+)[\\n ]*\")* *)*[\\n ]*src[\\n ]*=[\\n ]*\"[\\n ]*([^>\" \\n]+)[\\n ]*\"[\\n ]*(([a-zA-Z-]+[\\n ]*=[\\n ]*\"[\\n ]*([^>\"\\n]+)[\\n ]*\")* *)*[\\n ]*\\/?[\\n ]*>";
	}

	/**
	 * Get the data inside the fragment to find inline images
	 * 
	 * @param variationProperty
	 *            Fragment JCR property
	 * @return to String representation of the content
	 * @throws RepositoryException
	 *             if repository issues while getting the binary stream
	 * @throws IOException
	 *             if reading or closing the stream fails
	 */
	static String getVariationData(Property variationProperty) throws RepositoryException, IOException {
		// The stream is closed in finally so it is released even when reading fails; the bytes are
		// always decoded as UTF-8.
		InputStream is = variationProperty.getValue().getBinary().getStream();
		String variationData;
		try {
			variationData = IOUtils.toString(is, StandardCharsets.UTF_8);
		}
		finally {
			is.close();
		}
		return variationData;
	}

	/**
	 * Returns an empty string when the node has no jcr:content child or that child has no
	 * jcr:mimeType.
	 */
	private static String getMimeType(Node variation) throws RepositoryException {
		String retVal = StringUtils.EMPTY;
		if (variation.hasNode(JCR_CONTENT)) {
			Node contentNode = variation.getNode(JCR_CONTENT);
			if (contentNode.hasProperty(JCR_MIME_TYPE)) {
				retVal = contentNode.getProperty(JCR_MIME_TYPE).getString();
			}
		}
		return retVal;
	}

	/**
	 * Builds an XPath query such as "/jcr:root/content/dam/cf//element(*, nt:file)" for path
	 * "/content/dam/cf"; ISO9075.encodePath escapes path segments that are not valid XML names.
	 * Returns null on RepositoryException, so callers must check for null.
	 */
	public static NodeIterator getAllNtFilesAtPath(ResourceResolver resolver, String path, Logger logger) {
		logger.trace("In function: getAllNtFilesAtPath path:{}", path);
		try {
			Session session = resolver.adaptTo(Session.class);
			QueryManager qm = session.getWorkspace().getQueryManager();
			QueryResult result = qm.createQuery("/jcr:root" + ISO9075.encodePath(path) + "//element(*, nt:file)",
					"xpath").execute();
			return result.getNodes();
		}
		catch (RepositoryException e) {
			logger.error("Can't get nt:file from {}", path, e);
			return null;
		}
	}

	/**
	 * The default is returned when the property is absent or a RepositoryException occurs; logger
	 * may be null, in which case the error is not logged.
	 */
	public static String getStringAttribute(Logger logger, Node node, String strAttributeName, String strDefaultValue) {
		try {
			if (!node.hasProperty(strAttributeName)) {
				return strDefaultValue;
			}

			Property property = node.getProperty(strAttributeName);

			if (property == null) {
				return strDefaultValue;
			}

			return property.getString();
		}
		catch (RepositoryException ex) {
			if (logger != null) {
				logger.error("Error while fetching string attribute " + strAttributeName, ex);
			}
		}

		return strDefaultValue;
	}

	/**
	 * Reads sling:resourceType through getStringAttribute, so the same default-on-missing-or-error
	 * rules apply.
	 */
	public static String getNodeResourceType(Logger logger, Node node, String strDefaultValue) {
		return (getStringAttribute(logger, node, "sling:resourceType", strDefaultValue));
	}

	/**
	 * True only when jcr:data exists and has type BINARY. Unlike the other readers here, it lets
	 * RepositoryException propagate.
	 */
	public static boolean isBinaryNode(Node node) throws RepositoryException {

		boolean bBinaryNode = false;
		if ((node != null) && (node.hasProperty(JCR_DATA))) {
			Property prop = node.getProperty(JCR_DATA);

			if ((prop != null) && (prop.getType() == PropertyType.BINARY)) {
				bBinaryNode = true;
			}
		}

		return bBinaryNode;
	}

	static boolean isPageNode(Node node) {
		return isNodeOfPrimaryType(node, CQ_PAGE);
	}

	/**
	 * get boolean attribute from jcr:content node
	 * 
	 * @param node
	 *            node whose jcr:content child is read
	 * @param strAttributeName
	 *            name of the property
	 * @param bDefault
	 *            value used when the property is missing or not boolean
	 * @return the property value or the default
	 */
	static boolean getBooleanAttributeFromContent(Node node, String strAttributeName, boolean bDefault) {

		try {

			if (node.hasNode(JCR_CONTENT)) {
				Node contentNode = node.getNode(JCR_CONTENT);

				if (contentNode != null && contentNode.hasProperty(strAttributeName)) {

					Property property = contentNode.getProperty(strAttributeName);

					// A property stored with another type, such as the String "true", is ignored
					// and the default is kept.
					if (property.getType() == PropertyType.BOOLEAN) {
						bDefault = property.getBoolean();
					}
				}
			}

			return bDefault;

		}
		catch (RepositoryException ex) {
			LOGGER.error("Error while fetching boolean attribute " + strAttributeName, ex);
		}

		return bDefault;
	}

	/**
	 * Any exception, including a null node or a value that cannot convert to boolean, yields
	 * false.
	 */
	public static boolean isContentFragment(Node resourceNode) {
		try {

			if (!resourceNode.hasNode(JCR_CONTENT)) {
				return false;
			}
			Node resourceNodeContent = resourceNode.getNode(JCR_CONTENT);
			if ((resourceNodeContent == null) || !resourceNodeContent.hasProperty(CONTENT_FRAGMENT)) {
				return false;
			}
			return resourceNodeContent.getProperty(CONTENT_FRAGMENT).getBoolean();
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null when none of the priority paths exist. A match on the /etc location is still
	 * returned, but logged at info level.
	 */
	static public String getTranslationRulesFileLocation(ResourceResolver resolver) {
		String strRetVal = null;

		for (String strCurrentPath : RULE_FILES_PRIORITY_ARRAY) {

			if (resolver.getResource(strCurrentPath) != null) {
				strRetVal = strCurrentPath;
				break;
			}
		}

		if (ETC_WORKFLOW_MODELS_TRANSLATION_TRANSLATION_RULES_XML.equals(strRetVal)) {
			LOGGER.info("falling back to {} path, which is obselete, please upgrade this path", strRetVal);
}

		return strRetVal;
	}

	/**
	 * Returns null when no MachineTranslationUtil is available, which
	 * RelatedAssetsConfiguration.create treats as a missing configuration.
	 */
	static public MachineTranslationCloudConfig getMachineCloudConfigFromResource(MachineTranslationUtil mtu, Resource pageResource) {
		MachineTranslationCloudConfig retVal = null;

		if (mtu != null) {
			retVal = mtu.getAppliedMachineTranslationCloudConfigs(pageResource);
		}

		return retVal;
	}

	/**
	 * A null config permits adding assets; otherwise any one of the three asset translation flags
	 * is enough.
	 */
	static public boolean isAddAssetAllowedByCloudConfig(MachineTranslationCloudConfig machineCloudConfig) {

		if (machineCloudConfig != null) {
			return (machineCloudConfig.isTranslateAssetsAllowedForAssets() || machineCloudConfig.isTranslateMetadataForAssets() || machineCloudConfig
					.isTranslateTagsForAssets());
		}

		return true;
	}

	/**
	 * A null config permits embedded assets; otherwise every workflow value except
	 * DO_NOT_TRANSLATE allows them.
	 */
	static public boolean isAddEmbeddedAssetsAllowedByConfig(MachineTranslationCloudConfig machineCloudConfig) {
		if (machineCloudConfig != null) {
			return (machineCloudConfig.getEmbeddedAssetsWorkflow() != MachineTranslationCloudConfig.TranslationEmbeddedAssetsWorkflow.DO_NOT_TRANSLATE);
		}

		return true;
	}

}
