package org.jalrenor.eventing.jfbus.outbox.ha;

import lombok.Builder;
import lombok.Data;

/**
 * Quartz configuration settings for HA validation.
 * 
 * @see OutboxQuartzHaValidator
 */
@Data
@Builder
public class QuartzHaConfig {
    /**
     * Builder fields left unset default to false, so an omitted flag reads as a missing setting.
     */
    private boolean jdbcJobStore;
    private boolean clusteringEnabled;
    private boolean instanceIdConfigured;
    private boolean schemaInitConfigured;
    private boolean checkinIntervalSet;
    private boolean dataSourceAvailable;

    /**
     * Checks if all critical (and recommended) settings are configured for HA.
     *
     * @return true if Quartz is fully configured for HA
     */
    public boolean isFullyConfigured() {
        return hasCriticalSettingsConfigured() && hasRecommendedSettingsConfigured();
    }

    /**
     * Checks if critical settings required for HA are configured.
     *
     * @return true if all critical settings are configured
     */
    public boolean hasCriticalSettingsConfigured() {
        return jdbcJobStore && clusteringEnabled && instanceIdConfigured && dataSourceAvailable;
    }

    /**
     * Checks if recommended settings for HA are configured.
     *
     * @return true if all recommended settings are configured
     */
    public boolean hasRecommendedSettingsConfigured() {
        return schemaInitConfigured && checkinIntervalSet;
    }

    /**
     * Checks if any critical setting is missing.
     *
     * @return true if critical settings are missing
     */
    public boolean hasCriticalIssues() {
        // Not the inverse of isFullyConfigured. With all critical flags true but a recommended one
        // false, both this and isFullyConfigured return false.
        return !hasCriticalSettingsConfigured();
    }
}
