/*
 * Holds the options of the translation request dialog as an OSGi component with a metatype form.
 * Each @Property constant names a configuration key and carries its default. activate reads all
 * eight keys into fields, and callers read them back through the getters. The fields start at the
 * same defaults, so the getters return defaults until activation runs, and each activation
 * replaces all eight values.
 */
package com.dalverix.aem.connector.automation.ui;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * Holds configuration for the Dalverix Request Translation dialog
 */
@Service(DalverixDialogConfiguration.class)
@Component(label = "Dalverix - Dialog configuration (Touch)",
        description = "Set of configuration options of Dalverix Request Translation dialog.",
        metatype = true)
public class DalverixDialogConfiguration {
	public static final boolean RESPECT_CONTENT_OBSERVING_LANGUAGE_ROOTS_DEFAULT = true;
	@Property(
			label = "Include language root pages",
			description = "Forces AEM to search for language roots (cq:isLanguageRoot) with defined Language (jcr:language) of a page",
			boolValue = RESPECT_CONTENT_OBSERVING_LANGUAGE_ROOTS_DEFAULT
	)
	public static final String RESPECT_CONTENT_OBSERVING_LANGUAGE_ROOTS = "respect.content.observing.language.roots";

	public static final boolean LANGUAGE_ROOT_SIBLINGS_ONLY_DEFAULT = false;
	@Property(
			label = "Only sibling language roots",
			description = "This causes the Dalverix dialog to not displaying language roots from other levels.",
			boolValue = LANGUAGE_ROOT_SIBLINGS_ONLY_DEFAULT
	)
	public static final String LANGUAGE_ROOT_SIBLINGS_ONLY = "only.sibling.language.roots";

	private static final boolean ENABLE_LEGACY_CONFIG_VALIDATION_DEFAULT_VALUE = true;
	@Property(
			label = "Enable Legacy Config Validation",
			description = "Enables / Disables validation of legacy AEM Cloud service configuration.",
			boolValue = ENABLE_LEGACY_CONFIG_VALIDATION_DEFAULT_VALUE
	)
	public static final String ENABLE_LEGACY_CONFIG_VALIDATION_PROP =
			"translation.project.enable.legacy.config.validation";

	private static final boolean ENABLE_TARGET_CONTENT_EXISTENCE_VALIDATION_DEFAULT_VALUE = false;
	@Property(
			label = "Enable Target Content Existence Validation",
			description = "Don't allow translation request if the page doesn't exist in selected language(s).",
			boolValue = ENABLE_TARGET_CONTENT_EXISTENCE_VALIDATION_DEFAULT_VALUE
	)
	public static final String ENABLE_TARGET_CONTENT_EXISTENCE_VALIDATION_PROP =
			"target.content.existence.validation";

	private static final boolean PSEUDO_TRANSLATION_OPTION_DEFAULT_VALUE = false;
	@Property(
			label = "Pseudo Translation Default",
			description = "Provide Dalverix Dialog with default value for Pseudo-Translation option.",
			boolValue = PSEUDO_TRANSLATION_OPTION_DEFAULT_VALUE
	)
	public static final String PSEUDO_TRANSLATION_OPTION_DEFAULT_PROP =
			"translation.pseudo.default";

	private static final boolean CHECK_DAM_FOLDER_DESCENDANTS_OPTION_DEFAULT_VALUE = false;
	@Property(
			label = "Check DAM folder descendants",
			description = "Causes Dalverix Dialog to check descendants of selected DAM folder instead of checking just children.",
			boolValue = CHECK_DAM_FOLDER_DESCENDANTS_OPTION_DEFAULT_VALUE
	)
	public static final String CHECK_DAM_FOLDER_DESCENDANTS_OPTION_PROP =
			"check.dam.folder.descendants";

	/**
	 * Default cap of 100 Experience Fragments per request; the value is read as an int and no
	 * bounds are applied here, so 0 or a negative number reaches callers unchanged.
	 */
	private static final int MAX_EXPERIENCE_FRAGMENTS_DEFAULT_VALUE = 100;
	@Property(
			label = "Maximum Experience Fragments",
			description = "Maximum number of Experience Fragments a translation request may take from the selected folder(s).",
			intValue = MAX_EXPERIENCE_FRAGMENTS_DEFAULT_VALUE
	)
	public static final String MAX_EXPERIENCE_FRAGMENTS_PROP = "experience.fragments.max";

	private static final boolean EXPERIENCE_FRAGMENT_FOLDER_DEEP_TRAVERSAL_DEFAULT_VALUE = false;
	@Property(
			label = "Experience Fragment folder deep traversal",
			description = "Causes a selected Experience Fragment folder to include the Experience Fragments of its subfolders instead of just its children.",
			boolValue = EXPERIENCE_FRAGMENT_FOLDER_DEEP_TRAVERSAL_DEFAULT_VALUE
	)
	public static final String EXPERIENCE_FRAGMENT_FOLDER_DEEP_TRAVERSAL_PROP = "experience.fragments.folder.deep.traversal";

	/**
	 * Initialized to the defaults so that a getter called before activate returns the configured
	 * default rather than false or 0.
	 */
	private boolean respectContent = RESPECT_CONTENT_OBSERVING_LANGUAGE_ROOTS_DEFAULT;
	private boolean languageRootSiblingsOnly = LANGUAGE_ROOT_SIBLINGS_ONLY_DEFAULT;
	private boolean legacyConfigValidationEnable = ENABLE_LEGACY_CONFIG_VALIDATION_DEFAULT_VALUE;
	private boolean targetContentExistenceValidationEnable = ENABLE_TARGET_CONTENT_EXISTENCE_VALIDATION_DEFAULT_VALUE;
	private boolean pseudoTranslationDefault = PSEUDO_TRANSLATION_OPTION_DEFAULT_VALUE;
	private boolean checkDamFolderDescendants = CHECK_DAM_FOLDER_DESCENDANTS_OPTION_DEFAULT_VALUE;
	private int maxExperienceFragments = MAX_EXPERIENCE_FRAGMENTS_DEFAULT_VALUE;
	private boolean experienceFragmentFolderDeepTraversal = EXPERIENCE_FRAGMENT_FOLDER_DEEP_TRAVERSAL_DEFAULT_VALUE;


	/**
	 * Runs on each activation, and a configuration change reactivates the component because no
	 * modified method is declared. PropertiesUtil falls back to the default only when a key is
	 * absent; a present but non-boolean value such as "yes" reads as false.
	 */
	@Activate
	public void activate(Map<String, Object> properties) {
		this.respectContent = PropertiesUtil.toBoolean(
				properties.get(RESPECT_CONTENT_OBSERVING_LANGUAGE_ROOTS),
				RESPECT_CONTENT_OBSERVING_LANGUAGE_ROOTS_DEFAULT);
		this.languageRootSiblingsOnly = PropertiesUtil.toBoolean(
				properties.get(LANGUAGE_ROOT_SIBLINGS_ONLY),
				LANGUAGE_ROOT_SIBLINGS_ONLY_DEFAULT);
		this.legacyConfigValidationEnable = PropertiesUtil.toBoolean(
				properties.get(ENABLE_LEGACY_CONFIG_VALIDATION_PROP),
				ENABLE_LEGACY_CONFIG_VALIDATION_DEFAULT_VALUE);
		this.targetContentExistenceValidationEnable = PropertiesUtil.toBoolean(
				properties.get(ENABLE_TARGET_CONTENT_EXISTENCE_VALIDATION_PROP),
				ENABLE_TARGET_CONTENT_EXISTENCE_VALIDATION_DEFAULT_VALUE);
		this.pseudoTranslationDefault = PropertiesUtil.toBoolean(
				properties.get(PSEUDO_TRANSLATION_OPTION_DEFAULT_PROP),
				PSEUDO_TRANSLATION_OPTION_DEFAULT_VALUE);
		this.checkDamFolderDescendants = PropertiesUtil.toBoolean(
				properties.get(CHECK_DAM_FOLDER_DESCENDANTS_OPTION_PROP),
				CHECK_DAM_FOLDER_DESCENDANTS_OPTION_DEFAULT_VALUE);
		// toInteger gives the default 100 when the value is absent or cannot be parsed, as with
		// "abc"; the String "25" becomes 25.
		this.maxExperienceFragments = PropertiesUtil.toInteger(
				properties.get(MAX_EXPERIENCE_FRAGMENTS_PROP),
				MAX_EXPERIENCE_FRAGMENTS_DEFAULT_VALUE);
		this.experienceFragmentFolderDeepTraversal = PropertiesUtil.toBoolean(
				properties.get(EXPERIENCE_FRAGMENT_FOLDER_DEEP_TRAVERSAL_PROP),
				EXPERIENCE_FRAGMENT_FOLDER_DEEP_TRAVERSAL_DEFAULT_VALUE);
	}

	public boolean areLanguageRootSiblingsOnly() {
		return languageRootSiblingsOnly;
	}

	/**
	 * When this option is true, translation request dialog widget will try to find translatable
	 * sub-pages based on jcr:language
	 * @return respectContent
	 */
	public boolean respectContent() {
		return respectContent;
	}

	/**
	 * Defaults to true, unlike the target-content check, so legacy config validation runs unless
	 * it is switched off.
	 */
	public boolean isLegacyConfigValidationEnabled() {
		return this.legacyConfigValidationEnable;
	}

	/**
	 * Defaults to false, so target content existence is checked only when this is enabled.
	 */
	public boolean isTargetContentExistenceValidationEnabled() {
		return this.targetContentExistenceValidationEnable;
	}

	public boolean isPseudoTranslationEnabledByDefault() {
		return pseudoTranslationDefault;
	}

	public boolean isCheckDamFolderDescendantsOption() {
		return checkDamFolderDescendants;
	}

	public int getMaxExperienceFragments() {
		return maxExperienceFragments;
	}

	/**
	 * Defaults to false: a selected Experience Fragment folder then contributes only its direct
	 * children.
	 */
	public boolean isExperienceFragmentFolderDeepTraversal() {
		return experienceFragmentFolderDeepTraversal;
	}

}
