/*
 * Returns the language groups of the account owning a cloud config's Dalverix project, sorted by
 * name, with results cached per project ID. On a cache miss, load first asks the project API for
 * the account UID. It then lists that account's groups with the language groups API, closing each
 * client after use.
 */
package com.dalverix.aem.connector.automation.ui;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.DalverixException;
import com.dalverix.aem.connector.core.impl.integration.platform.LanguageGroupsApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.LanguageGroupsApiClientFactory;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClient;
import com.dalverix.aem.connector.core.impl.integration.platform.ProjectApiClientFactory;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dalverix.api.internal.languagegroups.v2.pto.LanguageGroupPTO;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Loads and caches the Dalverix language groups of the account that owns the specified project.
 */
@Component(service = {LanguageGroupsProvider.class})
public class LanguageGroupsProvider {
	static final int CACHE_TTL_MINUTES = 5;
	private static final int MAX_CACHED_PROJECTS = 100;

	@Reference
	private ProjectApiClientFactory projectApiClientFactory;

	@Reference
	private LanguageGroupsApiClientFactory languageGroupsApiClientFactory;

	// Holds at most 100 projects, each entry dropped 5 minutes after it was loaded. The key is
	// only the project ID, so configs sharing a project ID share an entry.
	private final Cache<String, List<LanguageGroupPTO>> cache = Caffeine.newBuilder()
		.maximumSize(MAX_CACHED_PROJECTS)
		.expireAfterWrite(CACHE_TTL_MINUTES, TimeUnit.MINUTES)
		.build();

	public List<LanguageGroupPTO> getLanguageGroups(DalverixCloudConfig cloudConfig) throws DalverixException {
		try {
			// Caffeine records nothing when the loader throws, so a failed load is retried on the
			// next call instead of being cached.
			return cache.get(cloudConfig.getProjectId(), projectId -> {
				try {
					return load(cloudConfig);
				} catch (DalverixException e) {
					// DalverixException is checked and can't leave the lambda. It is wrapped here
					// and unwrapped below, so callers receive the original exception.
					throw new LoadFailedException(e);
				}
			});
		} catch (LoadFailedException e) {
			throw e.getCause();
		}
	}

	private static final class LoadFailedException extends RuntimeException {
		LoadFailedException(DalverixException cause) {
			super(cause);
		}

		@Override
		public synchronized DalverixException getCause() {
			return (DalverixException) super.getCause();
		}
	}

	private List<LanguageGroupPTO> load(DalverixCloudConfig cloudConfig) throws DalverixException {
		String accountUid = loadAccountUid(cloudConfig);
		try (LanguageGroupsApiClient client = languageGroupsApiClientFactory.createClient(cloudConfig)) {
			// Sorting ignores case and treats a null name as empty, so the names beta, null and
			// Alpha come out as null, Alpha, beta.
			return client.listLanguageGroups(accountUid)
				.stream()
				.sorted(Comparator.comparing(
					group -> StringUtils.defaultString(group.getName()),
					String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
		} catch (DalverixException e) {
			// DalverixException passes through unchanged. Any other failure, including one from
			// closing the client, is wrapped.
			throw e;
		} catch (Exception e) {
			throw new DalverixException("Error on retrieving language groups.", e);
		}
	}

	private String loadAccountUid(DalverixCloudConfig cloudConfig) throws DalverixException {
		String accountUid;
		try (ProjectApiClient client = projectApiClientFactory.createClient(cloudConfig)) {
			accountUid = client.getProjectDetails().getAccountUid();
		} catch (DalverixException e) {
			throw e;
		} catch (Exception e) {
			throw new DalverixException("Error on retrieving project details.", e);
		}
		// A blank account UID fails the load here, naming the project ID, before any language
		// groups client is created.
		if (StringUtils.isBlank(accountUid)) {
			throw new DalverixException("Dalverix project " + cloudConfig.getProjectId() + " has no account UID.");
		}
		return accountUid;
	}
}
