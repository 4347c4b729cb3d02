package com.dalverix.aem.connector.automation.impl.republish;

/**
 * Thrown when recently published files cannot be listed. The flag decides whether the poller tries
 * another configuration of the same project or gives up for this run.
 */
public class RecentlyPublishedException extends Exception {

    private final boolean configurationProblem;

    /**
     * @param configurationProblem whether the failure is caused by the configuration itself
     *                             (e.g. credentials rejected) rather than another failure.
     *                             Another configuration of the same project may then still work.
     */
    public RecentlyPublishedException(final String message, final Throwable cause,
                                      final boolean configurationProblem) {
        super(message, cause);
        this.configurationProblem = configurationProblem;
    }

    /**
     * Whether the failure is caused by the configuration itself, so that another
     * configuration of the same Dalverix project may still succeed.
     */
    public boolean isConfigurationProblem() {
        return configurationProblem;
    }
}
