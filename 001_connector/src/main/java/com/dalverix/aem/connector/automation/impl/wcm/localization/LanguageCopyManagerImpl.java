/*
 * Abstract base that reads language and translation metadata for pages through a Sling resolver.
 * Its static helpers read properties from a path's jcr:content child and build readable language
 * labels for subclasses to reuse. getCqLanguage looks up a resource's content language by walking
 * up its ancestors, and falls back to the path. isSourceChangedAfterTranslation compares the
 * source's newest modification time with the target's last translation update.
 */
package com.dalverix.aem.connector.automation.impl.wcm.localization;

import com.day.cq.commons.Language;
import com.day.cq.commons.LanguageUtil;
import com.day.text.Text;
import com.dalverix.aem.connector.automation.impl.LanguageCopyManager;
import com.dalverix.aem.connector.core.Predicates;

import java.util.Calendar;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LanguageCopyManagerImpl implements LanguageCopyManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(LanguageCopyManagerImpl.class);

	public static final String AEM_CONFIGURED_LANGUAGES = "wcm/core/resources/languages";
	public static final String LANGUAGE_PROPERTY_NAME = "language";
	public static final String COUNTRY_PROPERTY_NAME = "country";
	public static final String CONTENT_LANGUAGE_PROPERTY_PATH = "jcr:content/jcr:language";

	protected static Function<LanguageCopy, String> languageCopyPath() {
		return LanguageCopy::getPath;
	}

	/**
	 * Builds a predicate that applies function to its input and compares the result with value;
	 * for example, equalBy(languageCopyPath(), "/content/site/de") matches copies whose path
	 * equals that string.
	 */
	protected static <T, V> Predicate<T> equalBy(Function<T, V> function, V value) {
		return Predicates.compose(Predicates.equalTo(value), function);
	}

	/**
	 * Uses resolve, so resolver mappings apply to path. Returns null when the resource does not
	 * exist, when it has no jcr:content child, or when the property is absent or cannot be
	 * converted to type.
	 */
	protected static <T> T getProperty(ResourceResolver resourceResolver, final String path, final Class<T> type, final String propertyName) {
		Resource resolved = resourceResolver.resolve(path);
		if (ResourceUtil.isNonExistingResource(resolved)) {
			return null;
		}
		final Resource contentResource = resolved.getChild("jcr:content");
		if (contentResource != null) {
			return contentResource.getValueMap().get(propertyName, type);
		}
		return null;
	}

	/**
	 * The source's reference time is the later of cq:lastModified and jcr:lastModified on its
	 * content node. When only one of them exists, that one is used, and the method returns null
	 * when neither exists.
	 */
	protected static Calendar getSourceLastModifiedTime(final ResourceResolver resourceResolver, final String path) {
		final Resource contentResource = resourceResolver.resolve(path).getChild("jcr:content");
		if (contentResource == null) {
			return null;
		}
		final ValueMap properties = contentResource.getValueMap();
		final Calendar cqLastModified = getProperty(properties, "cq:lastModified", Calendar.class);
		final Calendar jcrLastModified = getProperty(properties, "jcr:lastModified", Calendar.class);
		if (cqLastModified != null && jcrLastModified != null) {
			return cqLastModified.compareTo(jcrLastModified) > 0 ? cqLastModified : jcrLastModified;
		} else {
			if (jcrLastModified != null) {
				return jcrLastModified;
			}
			if (cqLastModified != null) {
				return cqLastModified;
			}
		}
		return null;
	}

	/**
	 * The target's reference time is cq:lastTranslationUpdate alone, so ordinary edits to the
	 * target do not move it.
	 */
	protected static Calendar getTargetLastModifiedTime(final ResourceResolver resourceResolver, final String path) {
		final Resource contentResource = resourceResolver.resolve(path).getChild("jcr:content");
		if (contentResource == null) {
			return null;
		}
		final ValueMap properties = contentResource.getValueMap();
		return getProperty(properties, "cq:lastTranslationUpdate", Calendar.class);
	}

	protected static <T> T getProperty(ValueMap properties, String name, Class<T> type) {
		if (properties.containsKey(name)) {
			return properties.get(name, type);
		}
		return null;
	}

	/**
	 * Looks the code up under the configured languages tree and formats it as "language (country)
	 * [code]". For example, "de_ch" with German/Switzerland gives "German (Switzerland) [de_ch]",
	 * and a country of "*" or blank gives "German [de_ch]". When no language name is found, the
	 * bare code is returned.
	 */
	protected static String getLanguageDisplayName(final ResourceResolver resolver, final String langCode) {
		String langDisplayName = null;
		String countryDisplayName = "*";
		final Resource languagesHome = resolver.getResource(AEM_CONFIGURED_LANGUAGES);
		final Resource language = getLanguage(languagesHome, langCode);
		if (language != null) {
			final ValueMap langProperties = language.adaptTo(ValueMap.class);
			langDisplayName = langProperties.get(LANGUAGE_PROPERTY_NAME, String.class);
			countryDisplayName = langProperties.get(COUNTRY_PROPERTY_NAME, String.class);
		}
		if (StringUtils.isBlank(langDisplayName)) {
			return langCode;
		}

		String displayName = langDisplayName;
		if (StringUtils.isNotBlank(countryDisplayName) && !StringUtils.equals(countryDisplayName, "*")) {
			displayName = displayName + " (" + countryDisplayName + ")";
		}
		displayName = displayName + " [" + langCode + "]";

		return displayName;
	}

	@Override
	public String getCqLanguage(Resource res) {
		String path = res.getPath();
		// Cuts the path at /jcr:content so the walk starts at the page node. A path that begins
		// with /jcr:content (idx 0) is left whole.
		int idx = path.indexOf("/jcr:content");
		if (idx > 0) {
			path = path.substring(0, idx);
		}
		Resource pageResource = res.getResourceResolver().getResource(path);
		Node node = pageResource == null ? null : pageResource.adaptTo(Node.class);
		try {
			// Nodes at depth 2 or less are never checked. The first ancestor with a parsable
			// jcr:content/jcr:language wins; an unparsable value is logged and the search
			// continues upward.
			while (node != null && node.getDepth() > 2) {
				if (node.hasProperty(CONTENT_LANGUAGE_PROPERTY_PATH)) {
					String iso = node.getProperty(CONTENT_LANGUAGE_PROPERTY_PATH).getString();
					Language locale = LanguageUtil.getLanguage(iso);
					if (locale != null) {
						return locale.toString();
					}
					LOGGER.warn("Invalid iso code stored in {}: {}", node.getPath(), iso);
				}
				node = node.getParent();
			}
		} catch (AccessDeniedException accessDenied) {
			LOGGER.warn("The current session does not have sufficient access to retrieve the parent of this item.", accessDenied);
		} catch (RepositoryException repositoryError) {
			LOGGER.warn("Error while retrieving language property.", repositoryError);
		}
		// Reached when no ancestor supplies a valid language or a repository error stops the walk.
		// The language root's last path segment is returned as the code, or null when the path has
		// no language root.
		path = LanguageUtil.getLanguageRoot(path);
		if (path != null) {
			return Text.getName(path);
		} else {
			return null;
		}
	}

	private static Resource getLanguage(final Resource languagesHome, String languageCode) {
		if (languagesHome != null) {
			// Lower-cases the code, then tries the underscore spelling before the hyphen spelling,
			// so "pt-BR" matches a child named "pt_br" or "pt-br".
			languageCode = languageCode.toLowerCase();
			final String langWithUnderscore = languageCode.replace("-", "_");
			final String langWithHyphen = languageCode.replace("_", "-");
			Resource languageRes = languagesHome.getChild(langWithUnderscore);
			if (languageRes == null) {
				languageRes = languagesHome.getChild(langWithHyphen);
			}
			return languageRes;
		}

		return null;
	}

	/**
	 * Lets callers pass either a page or its jcr:content child (name compared case-insensitively).
	 * Any other resource, including null, is returned unchanged.
	 */
	protected Resource skipRootContentResource(Resource root) {
		return root != null && StringUtils.equalsIgnoreCase(root.getName(), "jcr:content")
			? root.getParent() : root;
	}

	@Override
	public boolean isSourceChangedAfterTranslation(ResourceResolver resourceResolver, final String sourcePath, final String targetPath) {

		final Calendar sourceLastModifiedTime = getSourceLastModifiedTime(resourceResolver, sourcePath);
		final Calendar targetLastModifiedTime = getTargetLastModifiedTime(resourceResolver, targetPath);

		// True when the target has no translation timestamp, or when the source is more than 2000
		// ms newer. For example, 2500 ms counts as changed and 1500 ms does not. A missing source
		// time with a present target time gives false.
		return targetLastModifiedTime == null || sourceLastModifiedTime != null && (sourceLastModifiedTime.getTimeInMillis() - targetLastModifiedTime
			.getTimeInMillis() > 2000);
	}
}
