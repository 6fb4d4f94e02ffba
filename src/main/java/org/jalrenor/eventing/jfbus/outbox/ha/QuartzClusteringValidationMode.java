package org.jalrenor.eventing.jfbus.outbox.ha;

/**
 * Controls how Quartz clustering configuration is validated at startup.
 * <p>
 * <b>Default: STRICT when ha-enabled=true, DISABLED otherwise</b>
 * <p>
 * To change this behavior:
 * <pre>
 * # Skip validation entirely (for single-pod or testing)
 * jfrog.eventing.outbox.quartz.clustering-validation=disabled
 * </pre>
 */
public enum QuartzClusteringValidationMode {

    /**
     * Log warning but continue startup.
     * Use only if you have external clustering configuration outside Spring properties,
     * or for development/testing.
     */
    WARN,

    /**
     * Throw exception and fail startup if clustering is not properly configured.
     */
    STRICT,

    /**
     * Skip clustering validation.
     * Use for:
     * <ul>
     *   <li>Single-pod deployments where HA is not needed</li>
     *   <li>Testing/development environments</li>
     *   <li>External clustering configuration outside Spring properties</li>
     * </ul>
     */
    DISABLED
}
