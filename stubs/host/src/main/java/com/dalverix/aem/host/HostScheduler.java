/**
 * Stand-in for Sling's commons Scheduler: runs a Runnable or Job on a Quartz cron expression (EXPR), once (NOW, AT),
 * or periodically (AT with a period); named jobs can be unscheduled. Cron fields: seconds minutes hours day-of-month month day-of-week,
 * each "*", "?", a number, a range a-b, a list a,b and a step x/n.
 */
package com.dalverix.aem.host;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(HostScheduler.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final Map<ScheduleOptions, Options> created = Collections.synchronizedMap(new IdentityHashMap<>());

    public static Scheduler create() {
        return StandIn.of(Scheduler.class, new HostScheduler());
    }

    /** Options: the cron expression, or the date and period; a name. */
    public static class Options {
        String cron;
        Date at;
        long periodSeconds;
        String name;

        public ScheduleOptions name(String name) {
            this.name = name;
            return self();
        }

        /**
         * This flag and the three options after it are accepted and ignored, so two runs of one
         * job may overlap and every instance runs it; Sling's scheduler honours
         * canRunConcurrently(false) by skipping a run while the previous one is still going.
         */
        public ScheduleOptions canRunConcurrently(boolean flag) {
            return self();
        }

        public ScheduleOptions onLeaderOnly(boolean flag) {
            return self();
        }

        public ScheduleOptions onSingleInstanceOnly(boolean flag) {
            return self();
        }

        public ScheduleOptions config(Map<String, ?> config) {
            return self();
        }

        private ScheduleOptions proxy;

        ScheduleOptions self() {
            if (proxy == null) {
                proxy = StandIn.of(ScheduleOptions.class, this);
            }
            return proxy;
        }
    }

    private ScheduleOptions options(Options o) {
        created.put(o.self(), o);
        return o.self();
    }

    public ScheduleOptions EXPR(String expression) {
        Options o = new Options();
        o.cron = expression;
        return options(o);
    }

    public ScheduleOptions NOW() {
        return AT(new Date());
    }

    public ScheduleOptions NOW(int times, long period) {
        return AT(new Date(), times, period);
    }

    /** From the date on, every period seconds (the count of times is not kept). */
    public ScheduleOptions AT(Date date, int times, long period) {
        Options o = new Options();
        o.at = date;
        o.periodSeconds = period;
        return options(o);
    }

    public ScheduleOptions AT(Date date) {
        return AT(date, 1, 0);
    }

    public boolean schedule(Object job, ScheduleOptions options) {
        Options o = created.remove(options);
        String name = o.name != null ? o.name : UUID.randomUUID().toString();
        unschedule(name);
        Runnable run = () -> {
            try {
                if (job instanceof Job) {
                    ((Job) job).execute(StandIn.of(JobContext.class, new Object() {
                        public String getName() {
                            return name;
                        }
                    }));
                } else {
                    ((Runnable) job).run();
                }
            } catch (RuntimeException e) {
                LOG.error("Scheduled job {} failed", name, e);
            }
        };
        if (o.cron != null) {
            scheduleCron(name, o.cron, run);
        } else {
            long delay = Math.max(0, o.at.getTime() - System.currentTimeMillis());
            jobs.put(name, o.periodSeconds > 0
                ? executor.scheduleAtFixedRate(run, delay, o.periodSeconds * 1000, TimeUnit.MILLISECONDS)
                : executor.schedule(run, delay, TimeUnit.MILLISECONDS));
        }
        // This stub returns true for any options, whereas Sling's schedule returns false when the
        // job cannot be added.
        return true;
    }

    public boolean unschedule(String name) {
        ScheduledFuture<?> f = jobs.remove(name);
        if (f != null) {
            f.cancel(false);
        }
        return f != null;
    }

    private void scheduleCron(String name, String cron, Runnable run) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = next(cron, now);
        jobs.put(name, executor.schedule(() -> {
            if (jobs.containsKey(name)) {
                scheduleCron(name, cron, run);
                run.run();
            }
        }, ChronoUnit.MILLIS.between(now, next), TimeUnit.MILLISECONDS));
    }

    /** The first time after the given one that the cron expression names (searched second by second for a year). */
    static LocalDateTime next(String cron, LocalDateTime after) {
        String[] f = cron.trim().split("\\s+");
        LocalDateTime t = after.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
        // The search stops after one year, so an expression such as "0 0 0 29 2 ?" throws whenever
        // no 29 February falls within the next year, while Quartz would wait for the next leap
        // year.
        for (LocalDateTime end = t.plusYears(1); t.isBefore(end);) {
            if (!matches(f[4], t.getMonthValue(), 1) || !matches(f[3], t.getDayOfMonth(), 1)
                || !matches(f[5], t.getDayOfWeek().getValue() % 7 + 1, 1)) {
                t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1);
            } else if (!matches(f[2], t.getHour(), 0)) {
                t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            } else if (!matches(f[1], t.getMinute(), 0)) {
                t = t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
            } else if (!matches(f[0], t.getSecond(), 0)) {
                t = t.plusSeconds(1);
            } else {
                return t;
            }
        }
        throw new IllegalArgumentException("Cron expression never fires: " + cron);
    }

    /**
     * Names such as MON or JAN, and the L, W and # forms that Quartz accepts, fail here with
     * NumberFormatException; a seventh (year) field is ignored, and day-of-month and day-of-week
     * must both match rather than one being "?".
     */
    private static boolean matches(String field, int value, int min) {
        for (String part : field.split(",")) {
            String range = part;
            int step = 1;
            if (part.contains("/")) {
                range = part.substring(0, part.indexOf('/'));
                step = Integer.parseInt(part.substring(part.indexOf('/') + 1));
            }
            int lo;
            int hi;
            if ("*".equals(range) || "?".equals(range)) {
                lo = min;
                hi = Integer.MAX_VALUE;
            } else if (range.contains("-")) {
                lo = Integer.parseInt(range.substring(0, range.indexOf('-')));
                hi = Integer.parseInt(range.substring(range.indexOf('-') + 1));
            } else {
                lo = Integer.parseInt(range);
                hi = part.contains("/") ? Integer.MAX_VALUE : lo;
            }
            if (value >= lo && value <= hi && (value - lo) % step == 0) {
                return true;
            }
        }
        return false;
    }
}
