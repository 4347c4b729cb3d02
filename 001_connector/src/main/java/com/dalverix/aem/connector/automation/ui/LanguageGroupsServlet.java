/*
 * Serves GET requests that return, as JSON, the Dalverix language groups for a content path, with
 * each group's locales resolved to AEM language copies. The handler reads the path and finds the
 * cloud config. It collects the path's target languages and builds a DalverixLocaleMatcher from
 * the config's language mapping and those codes. Each group from LanguageGroupsProvider then goes
 * through select, which turns matcher outcomes into selected target locales plus user-facing
 * messages. The list is written wrapped in Groups.
 */
package com.dalverix.aem.connector.automation.ui;

import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupPTO;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the Dalverix language groups of the account that owns the specified project and resolves each group to AEM language
 * copies.
 */
@Component(service = {Servlet.class}, property = {"sling.servlet.paths=/services/dalverix/language-groups"})
public class LanguageGroupsServlet extends DalverixBaseServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(LanguageGroupsServlet.class);

	static final String PATH_PARAM = "path";
	static final String CACHE_CONTROL_HEADER = "Cache-Control";
	// private keeps shared caches from storing the response, and max-age lets the browser reuse it
	// for 60 seconds.
	static final String CACHE_CONTROL_VALUE = "private, max-age=" + 60;
	static final String LOAD_FAILURE_PREFIX = "Couldn't load Dalverix language groups: ";
	static final String LOAD_FAILURE_MESSAGE =LOAD_FAILURE_PREFIX + "see the server log for details.";

	static final String NO_MAPPING_FORMAT = "Dalverix locale \"%s\" has no AEM language mapping.";
	static final String NO_LANGUAGE_COPY_FORMAT = "Dalverix locale \"%s\": language copy \"%s\" doesn't exist.";
	static final String NO_LANGUAGE_COPIES_FORMAT =
		"Dalverix locale \"%s\": none of the mapped languages (%s) has a language copy.";
	static final String AMBIGUOUS_ONE_SELECTED_FORMAT =
		"Dalverix locale \"%s\" maps to several languages (%s); selected \"%s\", the only one with a language copy.";
	static final String AMBIGUOUS_FORMAT =
		"Dalverix locale \"%s\" maps to several languages with language copies (%s); select the right one manually.";

	@Reference
	private LanguageGroupsProvider languageGroupsProvider;

	@Reference
	private LanguageDataSourceProvider languageDataSourceProvider;

	@Override
	protected void doGetInternal(
		@Nonnull final SlingHttpServletRequest request,
		@Nonnull final SlingHttpServletResponse response,
		@Nonnull final ResourceResolver resourceResolver) throws ServletException, IOException {
		try {
			String path = getMandatoryParameter(request, PATH_PARAM, "Mandatory path parameter is missing");
			// Everything after the first semicolon is dropped, so /content/site/en;x becomes
			// /content/site/en.
			path = StringUtils.substringBefore(path, ";");
			String projectUid = request.getParameter("projectUid");

			DalverixCloudConfig cloudConfig = getDalverixConfig(resourceResolver, path, projectUid);

			// The language copies serve both as the candidates the group locales map to
			// and as the source of the names shown in the group's locale list.
			Map<String, String> languageCopies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			// Codes are keyed ignoring case and putIfAbsent keeps the first name, so fr and FR
			// become one entry. The TreeMap also hands the matcher its codes in sorted order.
			for (LanguageDataSourceProvider.TargetLanguage language : languageDataSourceProvider.getTargetLanguages(resourceResolver, path)) {
				languageCopies.putIfAbsent(language.getCode(), language.getName());
			}

			DalverixLocaleMatcher matcher = new DalverixLocaleMatcher(
				cloudConfig.getLanguageMapping(), new ArrayList<>(languageCopies.keySet()));

			List<GroupSelection> groups = new ArrayList<>();
			for (LanguageGroupPTO group : languageGroupsProvider.getLanguageGroups(cloudConfig)) {
				groups.add(select(group, matcher, languageCopies));
			}

			response.setHeader(CACHE_CONTROL_HEADER, CACHE_CONTROL_VALUE);
			writeJson(response, new Groups(groups));
		} catch (IllegalArgumentException e) {
			LOGGER.error("Couldn't list language groups", e);
			servletUtils.addErrorDetails(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} catch (DalverixException | RuntimeException e) {
			LOGGER.error("Couldn't list language groups", e);
			servletUtils.addErrorDetails(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LOAD_FAILURE_MESSAGE);
		}
	}

	// Resolves one group's locales in the order the group lists them. A null locale list yields a
	// group with no target locales and no messages.
	private GroupSelection select(
		LanguageGroupPTO group, DalverixLocaleMatcher matcher, Map<String, String> languageCopies
	) {
		List<TargetLocale> targetLocales = new ArrayList<>();
		List<String> messages = new ArrayList<>();
		Set<String> seenGroupLocales = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		Set<String> selectedCodes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		List<String> localeIds = group.getLocaleIds() == null ? Collections.emptyList() : group.getLocaleIds();
		for (String dalverixLocale : localeIds) {
			// Repeats are detected ignoring case, so en-US after en-us is skipped without a second
			// message.
			if (!seenGroupLocales.add(dalverixLocale)) {
				continue; // Skip locales repeated within the group
			}
			DalverixLocaleMatcher.Match match = matcher.match(dalverixLocale);
			switch (match.getOutcome()) {
				case NO_MAPPING:
					messages.add(String.format(NO_MAPPING_FORMAT, dalverixLocale));
					break;
				case NO_LANGUAGE_COPY:
					// With one mapped language the message names its missing copy; with several,
					// such as de and de-ch, it lists all of them.
					messages.add(match.getMappedAemLocales().size() == 1
						? String.format(NO_LANGUAGE_COPY_FORMAT, dalverixLocale, match.getMappedAemLocales().get(0))
						: String.format(
							NO_LANGUAGE_COPIES_FORMAT, dalverixLocale,
							String.join(", ", match.getMappedAemLocales())));
					break;
				case AMBIGUOUS:
					messages.add(String.format(AMBIGUOUS_FORMAT, dalverixLocale, copyCodes(match)));
					break;
				// This case both reports the ambiguity and selects the single candidate that has a
				// copy.
				case AMBIGUOUS_ONE_SELECTED:
					messages.add(String.format(
						AMBIGUOUS_ONE_SELECTED_FORMAT, dalverixLocale,
						String.join(", ", match.getMappedAemLocales()),
						match.getCandidates().get(0).getLanguageCopyCode()));
					addSelected(match, targetLocales, selectedCodes, languageCopies);
					break;
				// Any other outcome selects the first candidate without a message.
				default:
					addSelected(match, targetLocales, selectedCodes, languageCopies);
					break;
			}
		}

		return new GroupSelection(group.getUid(), group.getName(), targetLocales, messages);
	}

	private static String copyCodes(DalverixLocaleMatcher.Match match) {
		return match.getCandidates().stream()
			.map(DalverixLocaleMatcher.Candidate::getLanguageCopyCode)
			.collect(Collectors.joining(", "));
	}

	// For example, if en-US and en-GB both resolve to en, en is added only once, under the first
	// of them.
	private static void addSelected(DalverixLocaleMatcher.Match match,
		List<TargetLocale> targetLocales, Set<String> selectedCodes, Map<String, String> languageCopies) {
		// The first candidate is used. selectedCodes keeps a copy from being listed twice when
		// several Dalverix locales resolve to it, and the name lookup ignores case.
		String code = match.getCandidates().get(0).getLanguageCopyCode();
		if (selectedCodes.add(code)) {
			// The name comes from the case-insensitive map, so a candidate code that differs from
			// the stored key only in case still finds its name.
			targetLocales.add(new TargetLocale(code, languageCopies.get(code)));
		}
	}

	// Result for one group: its UID and name, the selected copies in selection order, and the
	// messages in locale order.
	static class GroupSelection {
		private final String uid;
		private final String name;
		private final List<TargetLocale> targetLocales;
		private final List<String> messages;

		public String getUid() {
			return uid;
		}

		public String getName() {
			return name;
		}

		public List<TargetLocale> getTargetLocales() {
			return targetLocales;
		}

		public List<String> getMessages() {
			return messages;
		}

		public GroupSelection(String uid, String name, List<TargetLocale> targetLocales, List<String> messages) {
			this.uid = uid;
			this.name = name;
			this.targetLocales = targetLocales;
			this.messages = messages;
		}
	}

	// Top-level wrapper written as the JSON response body, keeping the groups in provider order,
	// which is sorted by name.
	static class Groups {
		private final List<GroupSelection> groups;

		public List<GroupSelection> getGroups() {
			return groups;
		}

		public Groups(List<GroupSelection> groups) {
			this.groups = groups;
		}
	}
}
