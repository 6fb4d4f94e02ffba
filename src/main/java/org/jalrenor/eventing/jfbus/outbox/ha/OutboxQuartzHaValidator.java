package org.jalrenor.eventing.jfbus.outbox.ha;

import java.util.Map;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Validates that Quartz is properly configured for High Availability (HA) in multi-pod deployments.
 * <p>
 * Checked settings:
 * <ul>
 *   <li>JDBC JobStore (persistent storage for job state)</li>
 *   <li>Clustering enabled</li>
 *   <li>Instance ID configured (AUTO or an explicit unique ID per pod)</li>
 *   <li>DataSource available</li>
 *   <li>Schema initialization and cluster check-in interval (recommended)</li>
 * </ul>
 * <p>
 * Depending on the validation mode, a misconfiguration is logged as a warning or fails startup.
 */
@Slf4j
public class OutboxQuartzHaValidator {

    /**
     * These keys are read only by the Map-based constructor. The other constructor takes flags the
     * caller has already computed.
     */
    private static final String CLUSTERED_PROPERTY = "org.quartz.jobStore.isClustered";
    private static final String INSTANCE_ID_PROPERTY = "org.quartz.scheduler.instanceId";
    private static final String CLUSTER_CHECKIN_INTERVAL_PROPERTY = "org.quartz.jobStore.clusterCheckinInterval";
    private static final String AUTO_INSTANCE_ID = "AUTO";

    @Getter
    private final QuartzHaConfig config;
    @Getter
    private final QuartzClusteringValidationMode validationMode;

    /**
     * Creates validator from explicit config.
     *
     * @param config the detected HA config
     * @param validationMode controls how validation behaves
     */
    public OutboxQuartzHaValidator(QuartzHaConfig config, QuartzClusteringValidationMode validationMode) {
        this.config = config;
        this.validationMode = validationMode;
    }

    /**
     * Creates validator by inspecting Quartz properties and DataSource.
     *
     * @param quartzProperties the Quartz properties to validate
     * @param isJdbcJobStore whether JDBC JobStore is configured
     * @param isSchemaInitialized whether Quartz schema initialization is configured
     * @param dataSource the application's DataSource (null if not available)
     * @param validationMode controls how validation behaves
     */
    public OutboxQuartzHaValidator(
            Map<String, String> quartzProperties,
            boolean isJdbcJobStore,
            boolean isSchemaInitialized,
            DataSource dataSource,
            QuartzClusteringValidationMode validationMode) {
        // A null map counts as nothing set: clustering off, no instance ID, no check-in interval.
        // Clustering needs the literal "true" in any case, so "TRUE" passes but "yes" or "1" does
        // not.
        boolean isClustered = quartzProperties != null && 
                "true".equalsIgnoreCase(quartzProperties.get(CLUSTERED_PROPERTY));
        
        String instanceId = quartzProperties != null ? 
                quartzProperties.get(INSTANCE_ID_PROPERTY) : null;
        // Any non-blank value passes, whether AUTO or an explicit ID. Uniqueness across pods is
        // not checked here.
        boolean isInstanceIdConfigured = instanceId != null && !instanceId.isBlank();
        
        // The key only has to be present, so an empty value still counts as set.
        boolean isCheckinIntervalSet = quartzProperties != null && 
                quartzProperties.containsKey(CLUSTER_CHECKIN_INTERVAL_PROPERTY);

        this.config = QuartzHaConfig.builder()
                .jdbcJobStore(isJdbcJobStore)
                .clusteringEnabled(isClustered)
                .instanceIdConfigured(isInstanceIdConfigured)
                .schemaInitConfigured(isSchemaInitialized)
                .checkinIntervalSet(isCheckinIntervalSet)
                .dataSourceAvailable(dataSource != null)
                .build();
        this.validationMode = validationMode;
    }

    /**
     * Validates Quartz HA configuration and logs results.
     * <p>
     * Behavior varies by {@link QuartzClusteringValidationMode}:
     * <ul>
     *   <li><b>WARN:</b> Log warnings and continue</li>
     *   <li><b>STRICT:</b> Throw exception if not fully configured</li>
     *   <li><b>DISABLED:</b> Skip validation entirely</li>
     * </ul>
     * <p>
     * <b>Critical settings</b> required for HA (logged as CRITICAL if missing):
     * <ul>
     *   <li>JDBC JobStore - Quartz must use database for job state</li>
     *   <li>Clustering enabled - allows multiple instances to coordinate</li>
     *   <li>Instance ID configured - each pod needs unique identity</li>
     *   <li>DataSource available - Quartz needs access to the application database</li>
     * </ul>
     * <p>
     * <b>Recommended settings</b> for optimal HA:
     * <ul>
     *   <li>Schema initialization - ensures QRTZ_* tables exist</li>
     *   <li>Check-in interval - detects failed instances quickly</li>
     * </ul>
     */
    public void validate() {
        // DISABLED returns before the config is read, so nothing above debug level is logged.
        if (validationMode == QuartzClusteringValidationMode.DISABLED) {
            log.debug("Outbox Quartz clustering validation is disabled");
            return;
        }

        // Fully configured also requires the recommended settings. A missing schema-init or
        // check-in flag alone therefore still produces the message and, in STRICT, fails startup.
        if (config.isFullyConfigured()) {
            log.info("Outbox Quartz configuration verified: JDBC JobStore with clustering enabled, " +
                    "instanceId configured, schema initialization, and DataSource available");
            return;
        }

        String message = buildWarningMessage();

        // Only STRICT throws. WARN, and a null mode, fall through to a warning.
        if (validationMode == QuartzClusteringValidationMode.STRICT) {
            throw new OutboxHaConfigurationException(message);
        }
        log.warn(message);
    }

    /**
     * Lists every missing flag, critical ones before recommended ones. It then appends the same
     * sample configuration whatever is missing.
     */
    private String buildWarningMessage() {
        StringBuilder message = new StringBuilder();
        message.append("Outbox processor Quartz job is NOT fully configured for High Availability (HA). ");
        message.append("In multi-pod deployments, this may cause duplicate event processing or job failures.");
        
        message.append("\n\nConfiguration issues found:");
        
        // Critical issues
        if (!config.isDataSourceAvailable()) {
            message.append("\n  [CRITICAL] No DataSource available - Quartz JDBC JobStore requires a database");
        }
        if (!config.isJdbcJobStore()) {
            message.append("\n  [CRITICAL] job-store-type is not 'jdbc' (using in-memory store)");
        }
        if (!config.isClusteringEnabled()) {
            message.append("\n  [CRITICAL] org.quartz.jobStore.isClustered is not 'true'");
        }
        if (!config.isInstanceIdConfigured()) {
            message.append("\n  [CRITICAL] org.quartz.scheduler.instanceId is not set (pods need unique IDs)");
        }
        
        // Recommended settings
        if (!config.isSchemaInitConfigured()) {
            message.append("\n  [RECOMMENDED] jdbc.initialize-schema is not set (Quartz tables may not exist)");
        }
        if (!config.isCheckinIntervalSet()) {
            message.append("\n  [RECOMMENDED] clusterCheckinInterval is not set (using default 15000ms)");
        }

        message.append("\n\nRequired configuration for HA:");
        message.append("\n  org.quartz.jobStore.class=org.quartz.impl.jdbcjobstore.JobStoreTX");
        message.append("\n  org.quartz.jobStore.isClustered=true");
        message.append("\n  org.quartz.scheduler.instanceId=AUTO  (or explicit unique ID per pod)");
        message.append("\n  org.quartz.jobStore.clusterCheckinInterval=10000");
        message.append("\n\nFor Spring Boot, use:");
        message.append("\n  spring.quartz.job-store-type=jdbc");
        message.append("\n  spring.quartz.jdbc.initialize-schema=always");
        message.append("\n  spring.quartz.properties.org.quartz.jobStore.isClustered=true");
        message.append("\n  spring.quartz.properties.org.quartz.scheduler.instanceId=AUTO");
        message.append("\n\nFor Pure Spring (no Spring Boot), add to properties file:");
        message.append("\n  org.quartz.jobStore.class=org.quartz.impl.jdbcjobstore.JobStoreTX");
        message.append("\n  org.quartz.jobStore.isClustered=true");
        message.append("\n  org.quartz.scheduler.instanceId=AUTO");
        
        message.append("\n\nTo change validation behavior:");
        message.append("\n  jfrog.eventing.outbox.quartz.clustering-validation=disabled  (skip validation)");
        message.append("\n  jfrog.eventing.outbox.quartz.clustering-validation=strict    (fail on misconfig)");

        return message.toString();
    }

    /**
     * Exception thrown when HA configuration validation fails in strict mode.
     */
    public static class OutboxHaConfigurationException extends RuntimeException {
        public OutboxHaConfigurationException(String message) {
            super(message);
        }
    }
}
