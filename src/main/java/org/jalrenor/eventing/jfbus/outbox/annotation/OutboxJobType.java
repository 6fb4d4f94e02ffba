package org.jalrenor.eventing.jfbus.outbox.annotation;

/**
 * The supported JFBus outbox job types for identification and validation purposes.
 */
public enum OutboxJobType {
    /**
     * A job that flushes outbox events.
     */
    FLUSH,

    /**
     * A job that manages outbox partitions.
     */
    MANAGE_PARTITIONS
}
