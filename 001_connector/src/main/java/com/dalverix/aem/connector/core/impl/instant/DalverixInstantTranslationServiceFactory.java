/*
 * An OSGi component that builds instant translation services for a given cloud config path.
 * createTranslationService resolves the path to a DalverixCloudConfig, falling back to a dummy
 * config, then creates a DalverixInstantTranslationService with the injected facade, config and
 * details manager. That service is wrapped in BulkTranslationService, and the result is wrapped
 * again in a dynamic proxy. For the duration of each call, the proxy puts the config's project id
 * into the SLF4J MDC. Only machine translation is advertised as a supported method.
 */
package com.dalverix.aem.connector.core.impl.instant;

import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationConstants.TranslationMethod;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationException.ErrorCode;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.api.TranslationServiceFactory;
import com.adobe.granite.translation.core.TranslationCloudConfigUtil;
import com.adobe.granite.translation.core.common.AbstractTranslationServiceFactory;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationDetailsManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.BulkTranslationService;
import com.dalverix.aem.connector.core.impl.DummyDalverixCloudConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Registered under the translationFactory property value dalverix-instant.
 */
@Component(service = TranslationServiceFactory.class, property = "translationFactory=dalverix-instant")
public class DalverixInstantTranslationServiceFactory extends AbstractTranslationServiceFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DalverixInstantTranslationServiceFactory.class);

	/**
	 * This list is immutable, so callers of getSupportedTranslationMethods cannot change it.
	 */
	private static final List<TranslationMethod> METHODS =
			Collections.singletonList(TranslationMethod.MACHINE_TRANSLATION);

	@Reference
	private TranslationConfig translationConfig;
	@Reference
	private InstantDalverixFacade facade;
	@Reference
	private TranslationCloudConfigUtil translationCloudConfigUtil;
	@Reference
	private TranslationDetailsManager translationDetailsManager;

	@Override
	public TranslationService createTranslationService(TranslationMethod translationMethod,
			String cloudConfigPath) throws TranslationException {
		LOGGER.trace("In DalverixInstantTranslationServiceFactory#createTranslationService({}, {})", translationMethod, cloudConfigPath);
		try {
			// The translationMethod argument is not passed on, and any failure while building the
			// service surfaces as a "Could not load configuration" TranslationException.
			return getTranslationService(cloudConfigPath);
		} catch(Exception e) {
			LOGGER.error("Failed to create instant translation service:", e);
			throw new TranslationException("Could not load configuration", e, ErrorCode.GENERAL_EXCEPTION);
		}
	}

	/**
	 * @param cloudConfigPath Cloud config path; a dummy config is used when it is null or not found.
	 */
	private TranslationService getTranslationService(String cloudConfigPath) {
		DalverixCloudConfig cloudConfig;

		// A null path and a path with no matching config both fall back to
		// DummyDalverixCloudConfig, so a service is always built.
		if (cloudConfigPath != null) {
			// The lookup is typed by DalverixCloudConfig, and a null result means no config was
			// found at the path.
			cloudConfig = (DalverixCloudConfig) translationCloudConfigUtil.getCloudConfigObjectFromPath(
					DalverixCloudConfig.class, cloudConfigPath);
			if (cloudConfig == null) {
				LOGGER.warn("Couldn't find Dalverix Cloud config for cloudConfigPath=\"{}\"", cloudConfigPath);
				cloudConfig = new DummyDalverixCloudConfig();
			}
		} else {
			LOGGER.debug("AEM created Dalverix Instant Translation Service with cloudConfigPath=\"{}\". Cloud config is dummy", cloudConfigPath);
			cloudConfig = new DummyDalverixCloudConfig();
		}


		// The service takes the inherited factoryName as its name and the fixed label "Dalverix
		// Instant".
		DalverixInstantTranslationService translationService = new DalverixInstantTranslationService(cloudConfig,
				super.factoryName,
				"Dalverix Instant",
				translationConfig, facade, translationDetailsManager);

		// The logging proxy is the outermost wrapper, so the project id is also in the MDC while
		// BulkTranslationService runs; with the dummy config, the id comes from
		// DummyDalverixCloudConfig.
		return createTranslationServiceLoggingProxy(new BulkTranslationService(translationService), cloudConfig.getProjectId());
	}

	@Override
	public List<TranslationMethod> getSupportedTranslationMethods() {
		LOGGER.trace("In DalverixInstantTranslationServiceFactory#getSupportedTranslationMethods()");
		return METHODS;
	}

	@Override
	public Class<?> getServiceCloudConfigClass() {
		LOGGER.trace("In DalverixInstantTranslationServiceFactory#getServiceCloudConfigClass()");
		return DalverixCloudConfig.class;
	}

	private TranslationService createTranslationServiceLoggingProxy(final TranslationService translationService, final String projectId) {
		// The proxy implements only TranslationService, so callers can use only that interface and
		// cannot cast to either wrapped class.
		Object proxy = Proxy.newProxyInstance(
				TranslationService.class.getClassLoader(),
				new Class[] { TranslationService.class },
				new LoggingContextInvocationHandler(translationService, projectId));
		return (TranslationService) proxy;
	}

	/**
	 * Runs every proxied call with the projectId key set in the MDC.
	 */
	private class LoggingContextInvocationHandler implements InvocationHandler {
		private final static String PROJECT_ID_PARAM = "projectId";
		private final Object target;
		private final String projectId;

		LoggingContextInvocationHandler(Object target, String projectId) {
			this.target = target;
			this.projectId = projectId;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// MDC values are per thread, so the key is set right before the call and removed in
			// finally, keeping the id out of later log lines on the same thread even when the call
			// throws.
			MDC.put(PROJECT_ID_PARAM, projectId);
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Reflection wraps exceptions thrown by the target in InvocationTargetException;
				// rethrowing the cause lets callers catch the original TranslationException rather
				// than an undeclared wrapper.
				throw e.getCause();
			} finally {
				MDC.remove(PROJECT_ID_PARAM);
			}
		}
	}
}
