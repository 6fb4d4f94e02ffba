package org.jalrenor.eventing.jfbus.outbox.scheduler;

/**
 * Enum representing the available outbox scheduler types.
 */
public enum OutboxSchedulerType {
    /**
     * Quartz-based scheduling.
     */
    QUARTZ,
    /**
     * Spring-based scheduling using @Scheduled annotation.
     */
    SPRING
}
