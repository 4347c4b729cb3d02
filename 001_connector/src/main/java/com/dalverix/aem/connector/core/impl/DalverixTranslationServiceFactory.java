/*
 * Builds the Granite translation services for the Dalverix connector. createTranslationService
 * looks up a Dalverix cloud config for the given path, or falls back to a dummy config when there
 * is none. It builds a DalverixTranslationService from that config and the five injected
 * references, wraps it in a BulkTranslationService, and then wraps that in a dynamic proxy. The
 * proxy puts the config's project id into the logging MDC for the length of each call. The bind
 * and unbind methods keep the references current as OSGi services come and go.
 */
package com.dalverix.aem.connector.core.impl;

import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationConstants;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.granite.translation.api.TranslationService;
import com.adobe.granite.translation.core.TranslationCloudConfigUtil;
import com.adobe.granite.translation.core.common.AbstractTranslationServiceFactory;
import com.dalverix.aem.connector.automation.impl.property.mapping.PropertyMappingTranslationService;
import com.dalverix.aem.connector.automation.impl.wcm.project.TranslationDetailsManager;
import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Registered as a TranslationService factory under translationFactory=dalverix. Every service it
 * creates is a Dalverix service wrapped for bulk calls and MDC logging.
 */
@Service
@Component
@Property(name = "translationFactory", value = "dalverix")
public class DalverixTranslationServiceFactory extends AbstractTranslationServiceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixTranslationServiceFactory.class);
    /**
     * An immutable single-element list that getSupportedTranslationMethods returns as is, so
     * HUMAN_TRANSLATION is the only method this factory offers.
     */
    private static final List<TranslationConstants.TranslationMethod> METHODS = Collections.singletonList(TranslationConstants.TranslationMethod.HUMAN_TRANSLATION);

    /**
     * The references are set through the bind and unbind methods below. An unbind clears a field
     * only if it still holds that same instance, so a late unbind of an old instance cannot wipe a
     * newer binding.
     */
    @Reference
    private TranslationConfig translationConfig;

    @Reference
    private DalverixFacade facade;

    @Reference
    private TranslationCloudConfigUtil translationCloudConfigUtil;

    @Reference
    private PropertyMappingTranslationService propertyMappingTranslationService;

    @Reference
    private TranslationDetailsManager translationDetailsManager;

    @Override
    public TranslationService createTranslationService(TranslationConstants.TranslationMethod translationMethod, String cloudConfigPath) throws TranslationException {
        LOGGER.trace("In DalverixTranslationServiceFactory#createTranslationService({}, {})", translationMethod, cloudConfigPath);
        // Any exception thrown while building the service is logged and rethrown as a
        // TranslationException with GENERAL_EXCEPTION, whatever its cause. An example is a
        // ClassCastException from the config cast.
        try {
            return getTranslationService(cloudConfigPath);
        } catch (Exception e) {
            LOGGER.error("Failed to create translation service:", e);
            throw new TranslationException("Could not load configuration", e, TranslationException.ErrorCode.GENERAL_EXCEPTION);
        }
    }

    /**
     * Never fails for lack of a config. A null path and a path with no Dalverix config both fall
     * back to DummyDalverixCloudConfig, so a service is still built and its project id comes from
     * the dummy.
     */
    private TranslationService getTranslationService(String cloudConfigPath) {
        DalverixCloudConfig cloudConfig;
        DalverixTranslationService translationService;
        if (cloudConfigPath != null) {
            // The looked-up object is cast to DalverixCloudConfig. A null result is handled just
            // below; an object of another type throws here, and the caller converts that
            // exception.
            cloudConfig = (DalverixCloudConfig) translationCloudConfigUtil.getCloudConfigObjectFromPath(DalverixCloudConfig.class, cloudConfigPath);
            if (cloudConfig == null) {
                LOGGER.warn("Couldn't find Dalverix Cloud config for cloudConfigPath=\"{}\"", cloudConfigPath);
                cloudConfig = new DummyDalverixCloudConfig();
            }
        } else {
            // In this branch the logged path is always null.
            LOGGER.debug("AEM created Dalverix Translation Service with cloudConfigPath=\"{}\"." +
                    " Cloud config is dummy", cloudConfigPath);
            cloudConfig = new DummyDalverixCloudConfig();
        }
        // The constructor receives the instances bound at this moment. A service that is already
        // built keeps those instances even if the factory's fields are rebound later.
        translationService = new DalverixTranslationService(cloudConfig, this.factoryName, "Dalverix",
                this.translationConfig, this.facade, this.propertyMappingTranslationService, this.translationDetailsManager);
        // The wrapping order is proxy, then bulk, then Dalverix, so the MDC project id is already
        // set when the bulk layer runs. With the dummy config, the id comes from the dummy.
        return createTranslationServiceLoggingProxy(new BulkTranslationService(translationService), cloudConfig.getProjectId());
    }

    @Override
    public List<TranslationConstants.TranslationMethod> getSupportedTranslationMethods() {
        LOGGER.trace("In DalverixTranslationServiceFactory#getSupportedTranslationMethods()");
        return METHODS;
    }

    @Override
    public Class<?> getServiceCloudConfigClass() {
        LOGGER.trace("In DalverixTranslationServiceFactory#getServiceCloudConfigClass()");
        return DalverixCloudConfig.class;
    }

    /**
     * The proxy implements only TranslationService, so the returned object cannot be cast to
     * BulkTranslationService or DalverixTranslationService.
     */
    private TranslationService createTranslationServiceLoggingProxy(TranslationService translationService, String projectId) {
        // Passes the interface's own class loader and a single interface. Every call on the proxy,
        // including toString, equals and hashCode, goes through the handler to the target.
        Object proxy = Proxy.newProxyInstance(
                TranslationService.class.getClassLoader(),
                new Class[]{TranslationService.class},
                new LoggingContextInvocationHandler(translationService, projectId));
        return (TranslationService) proxy;
    }

    private class LoggingContextInvocationHandler implements InvocationHandler {
        /**
         * The MDC key under which the project id is visible to log patterns during a proxied call.
         */
        private static final String PROJECT_ID_PARAM = "projectId";
        private final Object target;
        private final String projectId;

        LoggingContextInvocationHandler(Object target, String projectId) {
            this.target = target;
            this.projectId = projectId;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // MDC is thread-local. The value is set before delegating and removed in finally, so
            // the thread does not carry this project id into unrelated work after the call.
            MDC.put(PROJECT_ID_PARAM, projectId);
            try {
                // args is null for methods with no parameters, and Method.invoke accepts that as
                // an empty argument list.
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwrapping rethrows the target's own exception, such as a TranslationException.
                // Without it, callers would get the reflective wrapper, or an
                // UndeclaredThrowableException from the proxy.
                throw e.getCause();
            } finally {
                MDC.remove(PROJECT_ID_PARAM);
            }
        }
    }

    protected void bindTranslationConfig(TranslationConfig translationConfig) {
        this.translationConfig = translationConfig;
    }

    protected void unbindTranslationConfig(TranslationConfig translationConfig) {
        // The field is compared by identity, so only the currently bound instance is cleared.
        if (this.translationConfig == translationConfig) {
            this.translationConfig = null;
        }
    }

    protected void bindFacade(DalverixFacade facade) {
        this.facade = facade;
    }

    protected void unbindFacade(DalverixFacade facade) {
        if (this.facade == facade) {
            this.facade = null;
        }
    }

    protected void bindTranslationCloudConfigUtil(TranslationCloudConfigUtil translationCloudConfigUtil) {
        this.translationCloudConfigUtil = translationCloudConfigUtil;
    }

    protected void unbindTranslationCloudConfigUtil(TranslationCloudConfigUtil translationCloudConfigUtil) {
        if (this.translationCloudConfigUtil == translationCloudConfigUtil) {
            this.translationCloudConfigUtil = null;
        }
    }

    protected void bindPropertyMappingTranslationService(PropertyMappingTranslationService propertyMappingTranslationService) {
        this.propertyMappingTranslationService = propertyMappingTranslationService;
    }

    protected void unbindPropertyMappingTranslationService(PropertyMappingTranslationService propertyMappingTranslationService) {
        if (this.propertyMappingTranslationService == propertyMappingTranslationService) {
            this.propertyMappingTranslationService = null;
        }
    }

    protected void bindTranslationDetailsManager(TranslationDetailsManager translationDetailsManager) {
        this.translationDetailsManager = translationDetailsManager;
    }

    protected void unbindTranslationDetailsManager(TranslationDetailsManager translationDetailsManager) {
        if (this.translationDetailsManager == translationDetailsManager) {
            this.translationDetailsManager = null;
        }
    }
}
