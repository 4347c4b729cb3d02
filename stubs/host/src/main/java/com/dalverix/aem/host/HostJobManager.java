/**
 * Stand-in for Sling's JobManager: addJob hands the job, in the background, to the JobConsumer services whose
 * job.topics match its topic; a FAILED result is retried up to 10 times, 2 seconds apart.
 */
package com.dalverix.aem.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostJobManager {

    private static final Logger LOG = LoggerFactory.getLogger(HostJobManager.class);
    private static final int RETRIES = 10;

    private final BundleContext bc;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public HostJobManager(BundleContext bc) {
        this.bc = bc;
    }

    public static JobManager create(BundleContext bc) {
        return StandIn.of(JobManager.class, new HostJobManager(bc));
    }

    public Job addJob(String topic, Map<String, Object> properties) {
        Map<String, Object> props = properties == null ? new HashMap<>() : new HashMap<>(properties);
        String id = UUID.randomUUID().toString();
        Job job = StandIn.of(Job.class, new Object() {
            public String getTopic() {
                return topic;
            }

            public String getId() {
                return id;
            }

            public Object getProperty(String name) {
                return props.get(name);
            }

            public Set<String> getPropertyNames() {
                return props.keySet();
            }

            public <T> T getProperty(String name, Class<T> type) {
                Object v = props.get(name);
                return type.isInstance(v) ? type.cast(v) : null;
            }
        });
        executor.execute(() -> process(job, 0));
        return job;
    }

    private void process(Job job, int attempt) {
        try {
            ServiceReference<?>[] refs = bc.getServiceReferences(JobConsumer.class.getName(), null);
            for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                if (matches(ref.getProperty(JobConsumer.PROPERTY_TOPICS), job.getTopic())) {
                    JobConsumer.JobResult result = ((JobConsumer) bc.getService(ref)).process(job);
                    LOG.info("Job {} on topic {}: {}", job.getId(), job.getTopic(), result);
                    if (result == JobConsumer.JobResult.FAILED && attempt < RETRIES) {
                        executor.schedule(() -> process(job, attempt + 1), 2, TimeUnit.SECONDS);
                    }
                    return;
                }
            }
            // A job whose topic has no consumer is logged and dropped here. Sling keeps such a job
            // stored until a matching consumer appears.
            LOG.warn("No JobConsumer for topic {}", job.getTopic());
        } catch (InvalidSyntaxException | RuntimeException e) {
            // A consumer that throws is only logged here and is never retried. Sling treats the
            // exception as a failed run and retries the job.
            LOG.error("Job {} failed", job.getId(), e);
        }
    }

    private static boolean matches(Object topics, String topic) {
        for (String t : topics instanceof String[] ? (String[]) topics : new String[] {String.valueOf(topics)}) {
            if (t.equals(topic) || (t.endsWith("/*") && topic.startsWith(t.substring(0, t.length() - 1)) && topic.lastIndexOf('/') < t.length() - 1)
                || (t.endsWith("/**") && topic.startsWith(t.substring(0, t.length() - 2)))) {
                return true;
            }
        }
        return false;
    }
}
