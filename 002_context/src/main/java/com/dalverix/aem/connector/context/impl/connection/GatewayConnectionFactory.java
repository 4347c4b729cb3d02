/*
 * Builds gateway-backed context connections from the bound OSGi services and one shared, bounded
 * thread pool. activate reads the configured pool size and creates the executor, so
 * createConnection depends on activation having run first. Each createConnection call pairs a
 * fresh ClientProducer and ResourceLoadingHandlerImpl with that executor and the lock service. The
 * bind and unbind methods keep the four service references current as the container adds or
 * removes them.
 */
package com.dalverix.aem.connector.context.impl.connection;

import com.dalverix.aem.connector.context.ContextConnection;
import com.dalverix.aem.connector.context.impl.ConnectionSettings;
import com.dalverix.aem.connector.context.impl.ContextLockSettings;
import com.dalverix.aem.connector.context.impl.connection.config.ContextLockService;
import com.dalverix.aem.connector.context.impl.resources.ResourceLoader;
import com.dalverix.aem.connector.core.FileUriResolver;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.jetbrains.annotations.NotNull;

/**
 * Provides shared configuration used to manage all context captures
 */
@Service(GatewayConnectionFactory.class)
@Component(metatype = true,
		label = "Dalverix - Context Advanced Settings (Touch)",
		description = "Various settings, affecting context capturing details and performance"
)
public class GatewayConnectionFactory {
	/**
	 * Used when the pool-size property is absent or cannot be read as an integer.
	 */
	private static final int DEFAULT_POOL_SIZE = 5;

	/**
	 * Shown in the component's configuration form under the key pool-size.
	 */
	@Property(
			label = "Pool Size",
			description = "Number of parallel threads used to capture context",
			intValue = DEFAULT_POOL_SIZE
	)
	private static final String POOL_SIZE_PROPERTY = "pool-size";

	@Reference
	private ResourceLoader resourcesFacade;
	@Reference
	private GatewayClientFactory clientFactory;
	@Reference
	private FileUriResolver fileUriResolver;
	@Reference
	private ContextLockService contextLocker;
	/**
	 * Assigned only in activate and shared by every connection this factory creates, so it is null
	 * until activation.
	 */
	private Executor executor;

	@SuppressWarnings("unused")
	@Activate
	protected void activate(final Map<String, Object> properties) {

		// PropertiesUtil.toInteger returns the default when the value is missing or not
		// convertible to an integer.
		final int poolSize = PropertiesUtil.toInteger(properties.get(POOL_SIZE_PROPERTY), DEFAULT_POOL_SIZE);
		executor = createThreadPool(poolSize);
	}

	/**
	 * With zero core threads, idle workers die after 10 seconds, and a SynchronousQueue holds no
	 * tasks, so each submitted task goes to an idle worker or to a new thread up to the maximum.
	 * Once all workers are busy, CallerRunsPolicy runs the task on the submitting thread. For
	 * example, with a pool size of 5, a sixth concurrent capture runs on its caller.
	 */
	private static Executor createThreadPool(final int maximumPoolSize) {
		ThreadFactory threadFactory = namedThreadFactory();
		return new ThreadPoolExecutor(
				0, /* core */
				maximumPoolSize,
				10L, // 10 seconds
				TimeUnit.SECONDS,
				new SynchronousQueue<>(),
				threadFactory,
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * The executor and the referenced services are shared by all connections, and the producer and
	 * handler are new on every call. The handler's constructor throws if the resource loader or
	 * URI resolver is currently unbound.
	 */
	public ContextConnection createConnection(
			final ConnectionSettings settings,
			final ContextLockSettings captureConnectionConfig) {
		ClientProducer clientProducer = new ClientProducer(settings, clientFactory, executor);
		ResourceLoadingHandler loadingHandler = new ResourceLoadingHandlerImpl(resourcesFacade,
				fileUriResolver);
		return new ContextGatewayConnection(clientProducer, loadingHandler, contextLocker, captureConnectionConfig);
	}

	/**
	 * Wraps the default factory so threads are named context-loader-0, context-loader-1 and so on.
	 * The counter belongs to this factory instance, so names are unique within one pool.
	 */
	private static ThreadFactory namedThreadFactory() {
		final ThreadFactory backingThreadFactory = Executors.defaultThreadFactory();
		final AtomicLong count = new AtomicLong(0);
		return new ThreadFactory() {
			@Override
			public Thread newThread(@NotNull final Runnable runnable) {
				final Thread thread = backingThreadFactory.newThread(runnable);
				thread.setName(String.format("context-loader-%d", count.getAndIncrement()));
				return thread;
			}
		};
	}

	@SuppressWarnings("unused")
	protected void bindResourcesFacade(final ResourceLoader resourcesFacade) {
		this.resourcesFacade = resourcesFacade;
	}

	/**
	 * The field is cleared only when the departing service is the one currently bound, so a
	 * replacement bound earlier is not wiped out.
	 */
	@SuppressWarnings("unused")
	protected void unbindResourcesFacade(final ResourceLoader loader) {
		if (resourcesFacade == loader)
			resourcesFacade = null;
	}

	@SuppressWarnings("unused")
	protected void bindClientFactory(final GatewayClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	@SuppressWarnings("unused")
	protected void unbindClientFactory(final GatewayClientFactory factory) {
		if (clientFactory == factory)
			clientFactory = null;
	}

	@SuppressWarnings("unused")
	protected void bindFileUriResolver(final FileUriResolver fileUriResolver) {
		this.fileUriResolver = fileUriResolver;
	}

	@SuppressWarnings("unused")
	protected void unbindFileUriResolver(final FileUriResolver resolver) {
		if (fileUriResolver == resolver)
			fileUriResolver = null;
	}

	@SuppressWarnings("unused")
	protected void bindContextLocker(final ContextLockService contextLocker) {
		this.contextLocker = contextLocker;
	}

	@SuppressWarnings("unused")
	protected void unbindContextLocker(final ContextLockService service) {
		if (contextLocker == service)
			contextLocker = null;
	}
}
