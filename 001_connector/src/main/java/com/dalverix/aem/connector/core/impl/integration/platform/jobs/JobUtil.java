package com.dalverix.aem.connector.core.impl.integration.platform.jobs;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Job names for jobs the connector creates itself. A name is a base text plus a UTC timestamp
 * suffix, e.g. "/content/site/en/home 2026-12-17 14:56:53.123", and never exceeds the platform's
 * 170-character limit.
 */
public final class JobUtil {
    static final int MAX_JOB_NAME_LENGTH = 170;
    private static final String SUFFIX_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final Pattern SUFFIX_PATTERN = Pattern.compile(" \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}$");

    private JobUtil() {
    }

    /**
     * Builds a new job name from a title (or resource path). A blank title gives "AEM".
     */
    public static String generateJobName(String title) {
        return withSuffix(StringUtils.defaultIfBlank(StringUtils.trim(title), "AEM"));
    }

    /**
     * Derives a name for a job that replaces an unusable one: a timestamp suffix left by an earlier
     * call is replaced by a fresh one, so names do not grow with each replacement.
     */
    public static String enrichJobNameWithSuffix(String jobName) {
        return generateJobName(SUFFIX_PATTERN.matcher(StringUtils.defaultString(jobName)).replaceFirst(""));
    }

    private static String withSuffix(String base) {
        SimpleDateFormat format = new SimpleDateFormat(SUFFIX_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String suffix = " " + format.format(new Date());
        return StringUtils.left(base, MAX_JOB_NAME_LENGTH - suffix.length()) + suffix;
    }
}
