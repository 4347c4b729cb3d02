/*
 * Listens for change events on translation job pods under /content/projects and, when enabled,
 * queues a Sling job that carries the changed path. The job consumer resolves that path with a
 * service resolver. It acts only when the translation job is ready for review: it finds the
 * launches that contain the job's source paths, promotes each one once, and can then delete it.
 * The two flags read at activation decide whether events get queued and whether promoted launches
 * get deleted. process is synchronized, so this instance handles its jobs one at a time.
 */
package com.dalverix.aem.connector.automation.impl.launches;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchException;
import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.cq.launches.api.LaunchResourceStatus;
import com.adobe.granite.translation.api.TranslationConstants;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.dalverix.aem.connector.automation.impl.TranslationJob;
import com.dalverix.aem.connector.automation.impl.TranslationObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RangeIterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component(label = "Dalverix - Automated Launch Promotion (Touch)",
		   description = "Controls automatic promotion of launches created by Adobe Translation Framework",
		   metatype = true)
@Properties ({
		// The filter admits only translation job pod resources under /content/projects, and
		// job.topics must equal TOPIC so that jobs queued by handleEvent come back to process.
		@Property(name = "event.topics", value = "org/apache/sling/api/resource/Resource/CHANGED", propertyPrivate = true),
		@Property(name = "event.filter", value = "(&(path=/content/projects/*)(resourceType=cq/gui/components/projects/admin/pod/translationjobpod))", propertyPrivate = true),
		@Property(name = "job.topics", value = "com/dalverix/connector/aem/translation-jobs", propertyPrivate = true)
})
public class AutomaticLaunchPromoter implements EventHandler, JobConsumer {
	private static final Logger LOGGER = LoggerFactory.getLogger(AutomaticLaunchPromoter.class);
	static final String TOPIC = "com/dalverix/connector/aem/translation-jobs";
	// The same key reads the path from the event and stores it in the job properties, so process
	// finds it under this name.
	private static final String TRANSLATION_JOB_PATH = "path";

	// Off by default, so no jobs are queued until the component is configured.
	private static final boolean ENABLED_DEFAULT = false;

	@Property(boolValue = ENABLED_DEFAULT,
			  label = "Enabled",
			  description = "Once enabled, connector will automatically promote (and optionally delete) those launches " +
					        "that are fully translated")
	private static final String ENABLED_PROP = "enabled";


	private static final boolean DELETE_LAUNCHES_DEFAULT = false;

	@Property(boolValue = DELETE_LAUNCHES_DEFAULT,
			label = "Delete Launches",
			description = "Once enabled, connector will automatically delete launches after promoting them")
	private static final String DELETE_LAUNCHES_PROP = "deleteLaunches";

	@Reference
	private JobManager jobManager;
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	@Reference
	private LaunchLocator launchLocator;

	private boolean enabled;
	private boolean deleteLaunches;

	@Activate
	protected void activate(final Map<String, Object> properties) {
		// toBoolean falls back to the default when the property is absent or can't be read as a
		// boolean.
		this.enabled = PropertiesUtil.toBoolean(properties.get(ENABLED_PROP), ENABLED_DEFAULT);
		this.deleteLaunches = PropertiesUtil.toBoolean(properties.get(DELETE_LAUNCHES_PROP), DELETE_LAUNCHES_DEFAULT);
	}

	@Override
	public void handleEvent(final Event event) {
		// Schedule a job to check the changed translation job.
		if (enabled && (event.getProperty(TRANSLATION_JOB_PATH) != null)) {
			jobManager.addJob(TOPIC, Collections.<String, Object> singletonMap(TRANSLATION_JOB_PATH, event.getProperty(TRANSLATION_JOB_PATH)));
		}
	}

	@Override
	public synchronized JobResult process(final Job job) {
		final String translationJobPath = job.getProperty(TRANSLATION_JOB_PATH, String.class);
		try {
			// A login failure is caught below and returns FAILED, which lets the job manager retry
			// the job.
			final ResourceResolver resourceResolver = resourceResolverFactory.getServiceResourceResolver(Collections.<String, Object> emptyMap());
			try {
				final TranslationJob translationJob = resourceResolver.resolve(translationJobPath).adaptTo(TranslationJob.class);
				// A missing job or any other status returns OK with no action, so the job is not retried.
				if (translationJob != null && translationJob.getStatus() == TranslationConstants.TranslationStatus.READY_FOR_REVIEW) {
					handleTranslationJob(resourceResolver, translationJob);
				}
			} finally {
				// Closed in finally so the resolver is released even when promotion throws.
				resourceResolver.close();
			}

			return JobResult.OK;
		} catch (LoginException | LaunchException e) {
			LOGGER.error("Failed to promote launch for translation job path=\"{}\"", translationJobPath, e);

			return JobResult.FAILED;
		}
	}

	// Collects distinct launches before promoting. Suppose three translation objects: two under
	// launch A and one under launch B. That gives two map entries, so A is promoted once and B
	// once.
	private void handleTranslationJob(final ResourceResolver resourceResolver, final TranslationJob translationJob) {
		final LaunchManager launchManager = resourceResolver.adaptTo(LaunchManager.class);
		final Iterable<TranslationObject> translationObjects =
				FluentIterable.from(translationJob.getTranslationObjects()).filter(withNonEmptySourcePath());
		final Map<String, Launch> launches = new HashMap<>();
		for (final TranslationObject translationObject : translationObjects) {
			final Launch launch = launchLocator.findContainingLaunch(resourceResolver, translationObject.getSourcePath());
			if (launch != null) {
				// Keyed by the launch root path, so a second object in the same launch overwrites
				// the entry instead of adding a duplicate.
				launches.put(launch.getRootResource().getPath(), launch);
			} else {
				LOGGER.trace("No launch found for path=\"{}\"", translationObject.getSourcePath());
			}
		}

		// HashMap order is unspecified, so launches are promoted in no fixed order.
		for (final Launch launch : launches.values()) {
			completeLaunch(launchManager, launch);
		}
    }

    private static Predicate<TranslationObject> withNonEmptySourcePath() {
    	return new Predicate<TranslationObject>() {
    		@Override
    		public boolean apply(final TranslationObject translationObject) {
    			return StringUtils.isNotEmpty(translationObject.getSourcePath());
    		}
    	};
    }

	// Deep launches are promoted with FULL scope; other launches get only their root resource. The
	// root's status is then read, and the launch is deleted only when that status is MODIFIED and
	// deleteLaunches is set.
	private void completeLaunch(final LaunchManager launchManager, final Launch launch) {

		LOGGER.info("Automatically promoting launchTitle=\"{}\"", launch.getTitle());
		if (launch.isDeep()) {
			launchManager.promoteLaunch(launch, PromoteFullLaunchParameters.promoteFull());
		} else {
			launchManager.promoteLaunch(launch, SingleResourcePromotionParameters.promoteOnly(launch.getRootResource()));
		}
		
		RangeIterator resourcesStatus = launchManager.getResourcesStatus(launch, launch.getRootResource(),
				launch.isDeep());
		// Only the first status entry is examined.
		LaunchResourceStatus launchResourceStatus = (LaunchResourceStatus) resourcesStatus.next();
		LaunchResourceStatus.LaunchStatusType type = launchResourceStatus.getType();
		LOGGER.info("Launch status type: {}", type);
		if (type == LaunchResourceStatus.LaunchStatusType.MODIFIED) {
			if (deleteLaunches) {
				LOGGER.info("Deleting launchTitle=\"{}\"", launch.getTitle());
				launchManager.deleteLaunch(launch);
			}
		}
	}

	protected void bindJobManager(final JobManager jobManager) {
		this.jobManager = jobManager;
	}
	// Clears the field only if it still holds the service being unbound, so a late unbind of a
	// replaced service keeps the new one.
	protected void unbindJobManager(final JobManager manager) {
		if (jobManager == manager) {
			jobManager = null;
		}
	}

	protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
	}
	protected void unbindResourceResolverFactory(final ResourceResolverFactory factory) {
		if (resourceResolverFactory == factory) {
			resourceResolverFactory = null;
		}
	}

	protected void bindLaunchLocator(final LaunchLocator launchLocator) {
		this.launchLocator = launchLocator;
	}
	protected void unbindLaunchLocator(final LaunchLocator locator) {
		if (launchLocator == locator) {
			launchLocator = null;
		}
	}
}
