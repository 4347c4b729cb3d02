/*
 * Exercises ContextLockService under contention: start submits 20 jobs to a 20-thread pool, each
 * acting as a distinct owner on the same project uid, and waits on them in turn. Each job loops
 * for 120 s, randomly trying to take, renew or release the lock and logging every outcome, so the
 * log shows how ownership moves between threads. activate must run before start because it creates
 * the pool; deactivate shuts the pool down and waits up to 10 s.
 */
package com.dalverix.aem.connector.context.impl.connection.config;

import com.dalverix.aem.connector.context.impl.ContextLockSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DalverixLockerTest.class)
public class DalverixLockerTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixLockerTest.class);
    /**
     * A lock expires 30 s after its last stamp, and renewals restamp it at most once every 10 s,
     * so a holder renewing regularly never lets it lapse.
     */
    private static final int EXPIRATION_PERIOD_SECONDS = 30;
    private static final int KEEP_ALIVE_PERIOD_SECONDS = 10;

    @Reference
    private ContextLockService contextLockService;
    /**
     * Created in activate and shared by every call to start.
     */
    private ExecutorService threadPool;

    @Activate
    public void activate(Map<String, Object> properties) {
        threadPool = Executors.newFixedThreadPool(20);
    }

    @Deactivate
    public void deactivate() {
        try {
            threadPool.shutdown();
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to shutdown thread pool for pseudo translation delivery actions", e);
        }
    }

    public void start() {
        List<Future<?>> futures = new ArrayList<>();
        // Twenty jobs match the pool's twenty threads, so all of them run at once and compete.
        for (int i = 0; i < 20; ++i) {
            ConfigLock config = new ConfigLock(EXPIRATION_PERIOD_SECONDS, KEEP_ALIVE_PERIOD_SECONDS, "name" + i, "your-project-uid");
            CaptureData captureData = new CaptureData(contextLockService, config);
            futures.add(threadPool.submit(new CalculationJob(captureData)));
        }

        for (Future<?> future : futures) {
            try {
                // Waits are sequential, so the total can exceed 130 s; a timeout or failure
                // cancels that job with interruption, which ends its loop at its next sleep.
                future.get(130, TimeUnit.SECONDS);
            } catch (Exception ex) {
                LOGGER.error("Interrupted hanging threads.", ex);
                future.cancel(true);
            }
        }
    }

    protected void bindContextLockService(ContextLockService contextLockService) {
            this.contextLockService = contextLockService;
    }

    protected void unbindContextLockService(ContextLockService service) {
        if (contextLockService == service) {
            contextLockService = null;
        }
    }

    /**
     * Per-job state; isCaptured is the job's own belief that it holds the lock and starts false.
     */
    class CaptureData {
        public final ContextLockSettings config;
        public ContextLockService locker;
        public boolean isCaptured;

        public CaptureData(ContextLockService locker, ContextLockSettings config) {
            this.locker = locker;
            this.config = config;
        }
    }

    class CalculationJob implements Runnable {
        CaptureData data;

        public CalculationJob(CaptureData data) {
            this.data = data;
        }

        @Override
        public void run() {
            Calendar endDate = Calendar.getInstance();
            endDate.add(Calendar.SECOND, 120);
            // Seeded from the end time in milliseconds, so jobs started in the same millisecond
            // draw identical sequences.
            Random rand = new Random(endDate.getTimeInMillis());

            while (true) {
                // Each iteration draws three independent values: capture at 20%, renew at 80%,
                // release at 10%.
                boolean captureChance = rand.nextInt(10) < 2;
                boolean keepChance = rand.nextInt(10) < 8;
                boolean removeChance = rand.nextInt(10) < 1;

                // The end time is checked after the draws, so the last iteration's draws go
                // unused.
                if (endDate.compareTo(Calendar.getInstance()) < 0) {
                    return;
                }

                // Capture and renew attempts go straight to the next iteration without sleeping
                if (!data.isCaptured && captureChance) {
                    data.isCaptured = contextLockService.tryLock(data.config);
                    LOGGER.info("User \"{}\" " + (data.isCaptured ? "took" : "failed to take") + " ownership.", data.config.getOwnerName());
                    continue;
                } else if (data.isCaptured && keepChance) {
                    data.isCaptured = contextLockService.renewLock(data.config);
                    LOGGER.info("User \"{}\" " + (data.isCaptured ? "keeps" : "lost") + " ownership.", data.config.getOwnerName());
                    continue;
                } else if (data.isCaptured && removeChance) {
                    // unlock returning true means released, so isCaptured becomes its negation; a
                    // false result leaves the job still believing it holds the lock.
                    data.isCaptured = !contextLockService.unlock(data.config);
                    LOGGER.info("User \"{}\" " + (data.isCaptured ? "failed to leave" : "left") + " ownership.", data.config.getOwnerName());
                }

                try {
                    // Sleeps 100 to 1000 ms in 100 ms steps, as nextInt(10) yields 0 to 9.
                    Thread.sleep(rand.nextInt(10) * 100 + 100);
                } catch (InterruptedException e) {
                    LOGGER.error("Error on sleeping");
                    return;
                }
            }
        }
    }

    /**
     * Fixed settings for one owner and project, passed unchanged to every lock call.
     */
    class ConfigLock implements ContextLockSettings {
        private final int expirationPeriodInSeconds;
        private final int keepAlivePeriodInSeconds;
        private final String ownerName;
        private final String projectUid;

        public ConfigLock(int expirationPeriodInSeconds, int keepAlivePeriodInSeconds, String ownerName, String projectUid) {
            this.expirationPeriodInSeconds = expirationPeriodInSeconds;
            this.keepAlivePeriodInSeconds = keepAlivePeriodInSeconds;
            this.ownerName = ownerName;
            this.projectUid = projectUid;
        }

        @Override
        public int getExpirationPeriodInSeconds() {
            return this.expirationPeriodInSeconds;
        }
        @Override
        public int getKeepAlivePeriodInSeconds() {
            return this.keepAlivePeriodInSeconds;
        }
        @Override
        public String getOwnerName() {
            return this.ownerName;
        }
        @Override
        public String getProjectUid() {
            return this.projectUid;
        }
    }
}
