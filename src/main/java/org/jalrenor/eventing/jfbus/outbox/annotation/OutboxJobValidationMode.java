package org.jalrenor.eventing.jfbus.outbox.annotation;

/**
 * Validation mode for {@link JfbusOutboxJob}.
 */
public enum OutboxJobValidationMode {
    /**
     * Logs warnings for missing registrations but does not fail startup.
     */
    WARN,
    /**
     * Fails startup when a missing registration is detected.
     */
    FAIL,
    /**
     * Skips validation.
     */
    DISABLED
}
