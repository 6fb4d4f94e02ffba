package org.jalrenor.eventing.jfbus.outbox.ha;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxMissingBeanConditions;
import org.jalrenor.eventing.jfbus.outbox.scheduler.OutboxSchedulerConditions;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

/**
 * Configuration that creates the OutboxQuartzHaValidator bean for Quartz-based outbox deployments.
 * <p>
 * This configuration runs the validator at application startup (via an InitializingBean)
 * to warn or fail if Quartz is not properly configured for HA in multi-pod deployments.
 * <p>
 * This configuration is only loaded when:
 * <ul>
 *   <li>Outbox is enabled, AND</li>
 *   <li>the Quartz scheduler condition matches</li>
 * </ul>
 * <p>
 * The validation behavior is controlled by configuration properties:
 * <ul>
 *   <li>{@code jfrog.eventing.outbox.ha-enabled=true} - Enable strict validation</li>
 *   <li>{@code jfrog.eventing.outbox.quartz.clustering-validation} - Override specific behavior</li>
 * </ul>
 */
@Slf4j
@Configuration
@Conditional({
    // Both conditions must match for any bean in this class to be registered.
    OutboxEnabledCondition.class,
    OutboxSchedulerConditions.QuartzSchedulerCondition.class
})
public class OutboxQuartzValidationConfiguration {

    /**
     * Creates the validator bean that inspects Quartz configuration and DataSource availability.
     *
     * @param dataSource the application's DataSource (null if not available)
     * @param jobStoreClass the configured job store class
     * @param isClustered whether clustering is enabled
     * @param instanceId the configured instance ID
     * @param clusterCheckinInterval the configured check-in interval
     * @param outboxHaEnabled whether HA is enabled via outbox.ha-enabled
     * @param explicitValidation explicit validation mode override (if set)
     * @return the validator bean
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxQuartzHaValidator.class)
    public OutboxQuartzHaValidator outboxQuartzHaValidator(
            @Nullable DataSource dataSource,
            @Value("${org.quartz.jobStore.class:${spring.quartz.job-store-type:}}") String jobStoreClass,
            @Value("${org.quartz.jobStore.isClustered:${spring.quartz.properties.org.quartz.jobStore.isClustered:false}}") boolean isClustered,
            @Value("${org.quartz.scheduler.instanceId:${spring.quartz.properties.org.quartz.scheduler.instanceId:}}") String instanceId,
            @Value("${org.quartz.jobStore.clusterCheckinInterval:${spring.quartz.properties.org.quartz.jobStore.clusterCheckinInterval:}}") String clusterCheckinInterval,
            @Value("${jfrog.eventing.outbox.ha-enabled:false}") boolean outboxHaEnabled,
            @Value("${jfrog.eventing.outbox.quartz.clustering-validation:#{null}}") String explicitValidation) {

        // The empty default means jobStoreClass is never null, and an unset class counts as
        // non-JDBC. Matching is by substring: "org.quartz.impl.jdbcjobstore.JobStoreTX" passes on
        // "jdbc" alone. Each org.quartz.* key falls back to its Spring Boot spring.quartz.* form,
        // where job-store-type=jdbc passes the same way.
        boolean isJdbcJobStore = jobStoreClass.toLowerCase().contains("jdbc") ||
                jobStoreClass.contains("JobStoreTX") ||
                jobStoreClass.contains("JobStoreCMT");
        // The empty defaults keep these values non-null; a blank value counts as unset.
        boolean isInstanceIdConfigured = instanceId != null && !instanceId.isBlank();
        boolean isCheckinIntervalSet = clusterCheckinInterval != null && !clusterCheckinInterval.isBlank();

        // Schema initialization is always reported as configured on this path. That recommendation
        // never appears in the message and never blocks isFullyConfigured.
        QuartzHaConfig config = QuartzHaConfig.builder()
                .jdbcJobStore(isJdbcJobStore)
                .clusteringEnabled(isClustered)
                .instanceIdConfigured(isInstanceIdConfigured)
                .schemaInitConfigured(true)
                .checkinIntervalSet(isCheckinIntervalSet)
                .dataSourceAvailable(dataSource != null)
                .build();

        QuartzClusteringValidationMode mode = resolveValidationMode(outboxHaEnabled, explicitValidation);

        log.debug("Creating OutboxQuartzHaValidator with validation mode: {} (ha-enabled={}, explicit={})",
                mode, outboxHaEnabled, explicitValidation);

        return new OutboxQuartzHaValidator(config, mode);
    }

    /**
     * Creates an InitializingBean to trigger validation at startup.
     *
     * @param validator the validator to run
     * @return the initializing bean
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxQuartzValidationTrigger.class)
    public InitializingBean outboxQuartzValidationTrigger(OutboxQuartzHaValidator validator) {
        // Runs when this bean is initialized during context startup, after the validator bean
        // exists. A STRICT failure propagates and stops startup.
        return () -> {
            log.debug("Running Outbox Quartz clustering validation...");
            validator.validate();
        };
    }

    // An explicit mode wins. It is upper-cased with hyphens turned into underscores, so "warn",
    // "Strict" and "disabled" all resolve. WARN is reachable only this way; otherwise the result
    // is STRICT or DISABLED.
    private QuartzClusteringValidationMode resolveValidationMode(
            boolean outboxHaEnabled,
            @Nullable String explicitValidation) {
        
        // If explicit validation is set, use it
        if (explicitValidation != null && !explicitValidation.isBlank()) {
            try {
                return QuartzClusteringValidationMode.valueOf(
                        explicitValidation.toUpperCase().replace("-", "_"));
            } catch (IllegalArgumentException e) {
                // An unrecognized value does not fail startup. It is logged, and the ha-enabled
                // fallback below decides.
                log.warn("Invalid clustering-validation mode '{}', falling back to ha-enabled logic", explicitValidation);
            }
        }
        
        // Otherwise use outbox.ha-enabled
        if (outboxHaEnabled) {
            log.info("ha-enabled=true: using STRICT clustering validation for Quartz");
            return QuartzClusteringValidationMode.STRICT;
        } else {
            log.info("ha-enabled=false: DISABLED clustering validation (single-pod assumed)");
            return QuartzClusteringValidationMode.DISABLED;
        }
    }
}
